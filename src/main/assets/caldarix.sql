-- Schema of caldarix.sqlite (copied by QueriesLibrary to files/Caldarix/infoclimatv3.sqlite).
-- Tables and columns are the ones the DAOs of fr.caldarix.sqlite read and write. The tables start
-- empty: every DAO deletes the rows and saves what the server sends.
-- Build: sqlite3 caldarix.sqlite < caldarix.sql

PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- ICActuDAO
CREATE TABLE actualites (
	id_actu INTEGER,
	titre TEXT,
	categorie TEXT,
	categorie_libelle TEXT,
	date_pub TEXT,
	extrait TEXT,
	image TEXT,
	date_modification TEXT,
	contenu TEXT,
	id_compte INTEGER,
	auteur TEXT,
	profile_picture TEXT,
	nb_commentaires INTEGER,
	permalink TEXT
);

CREATE TABLE actualites_commentaires (
	actu_id INTEGER,
	id_compte INTEGER,
	pseudo TEXT,
	date TEXT,
	contenu TEXT,
	profile_picture TEXT
);

-- ICPLDAO
CREATE TABLE photos_live (
	id_pl INTEGER,
	type TEXT,
	id_obs INTEGER,
	titre TEXT,
	lieu TEXT,
	date_prise TEXT,
	departement TEXT,
	photo_url TEXT,
	latitude REAL,
	longitude REAL,
	altitude REAL,
	pseudo TEXT,
	evaluation INTEGER,
	nb_evaluations INTEGER,
	nb_likes INTEGER,
	description TEXT,
	appareil TEXT,
	iso TEXT,
	focale TEXT,
	exposition TEXT,
	ouverture TEXT,
	has_liked INTEGER
);

CREATE TABLE like_photos_live (
	pl_id INTEGER,
	id_compte INTEGER,
	photo TEXT,
	pseudo TEXT
);

-- ICModelesDAO
CREATE TABLE modeles (
	id_modele INTEGER,
	cle TEXT,
	nom TEXT,
	type TEXT
);

CREATE TABLE modeles_zones (
	id_modele_zone INTEGER,
	modele_cle TEXT,
	cle TEXT,
	nom TEXT,
	run_courant TEXT,
	couleur TEXT,
	statut TEXT,
	pourcent INTEGER,
	derniere TEXT
);

CREATE TABLE modeles_parametres (
	id_modele_parametre INTEGER,
	modeles_zones_cle TEXT,
	categorie TEXT,
	description TEXT
);

CREATE TABLE modeles_cartes (
	id_modele_carte INTEGER,
	modeles_parametres_categorie TEXT,
	modeles_zones_cle TEXT,
	cle_param TEXT,
	description TEXT
);

-- ICLayersDAO
CREATE TABLE layers (
	type TEXT,
	param TEXT,
	name TEXT,
	markers INTEGER,
	overlay INTEGER,
	last_day INTEGER,
	last_hour INTEGER,
	last_minute INTEGER,
	last_month INTEGER,
	last_year INTEGER,
	archive_available INTEGER,
	archive_step_minutes INTEGER,
	future_step_minutes INTEGER,
	future_available INTEGER,
	zoom_max INTEGER,
	zoom_min INTEGER,
	tiles TEXT,
	key1 TEXT,
	key2 TEXT,
	key3 TEXT,
	tiles_date TEXT,
	has_visible INTEGER,
	use_overlay TEXT,
	legend TEXT
);

CREATE TABLE images_satellite_infrared (
	date TEXT,
	url TEXT
);

CREATE TABLE images_satellite_visible (
	date TEXT,
	url TEXT
);

CREATE TABLE images_foudre (
	date TEXT,
	url TEXT
);

CREATE TABLE images_radar (
	date TEXT,
	url TEXT
);
