-- Schema of stations.sqlite (copied by StationsQueriesLibrary to files/Caldarix/stations_v3.sqlite).
-- The favourite stations of ICStationsDAO. id_station is the key, so saveStation replaces the row
-- of a station already stored. The table starts empty.
-- Build: sqlite3 stations.sqlite < stations.sql

PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- ICStationsDAO
CREATE TABLE stations (
	id_station TEXT PRIMARY KEY,
	libelle TEXT,
	dh_utc TEXT,
	vent_rafales TEXT,
	vent_moyen TEXT,
	pluie TEXT,
	temp TEXT
);
