// Stand-in for the app's mobile API server (not reachable here): the endpoints, their data and state.
package stubs.apiserver;

import static stubs.apiserver.Json.arr;
import static stubs.apiserver.Json.integer;
import static stubs.apiserver.Json.list;
import static stubs.apiserver.Json.map;
import static stubs.apiserver.Json.num;
import static stubs.apiserver.Json.obj;
import static stubs.apiserver.Json.str;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.apiserver.ApiServer.Req;

/**
 * The endpoints of the stand-in API server: reference data read from the data folder, and the
 * state the app writes (accounts, observations, photos, likes, comments, devices) kept in memory.
 * Every method runs under the object's lock.
 */
final class Api {

	private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

	/** Failure carried in the envelope: status KO with a code and a message. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private final ZoneId zone = ZoneId.systemDefault();
	private final List<Object> cities, stations, columns, stationParams, layers, models, news, spots, accounts;
	private final Map<String, Object> codes, forecasts, bulletin, vigilance, phen, about, specialMessage;
	private final List<Map<String, Object>> observations = new ArrayList<>();
	private final List<Map<String, Object>> photos = new ArrayList<>();
	/** "obs:<id>" or "photo:<id>" to the id_compte values that like it. */
	private final Map<String, Set<Integer>> likes = new HashMap<>();
	private final Map<String, Map<String, Object>> devices = new HashMap<>();
	/** Uploaded photos by key: {content type, bytes}. */
	private final Map<String, Object[]> uploads = new HashMap<>();
	private int nextObs = 1, nextPhoto = 1, nextAccount = 1;

	Api(File dir) throws IOException {
		cities = asList(read(dir, "cities.json"));
		Map<String, Object> st = asMap(read(dir, "stations.json"));
		stations = list(st, "stations");
		columns = list(st, "columns");
		stationParams = list(st, "params");
		layers = asList(read(dir, "layers.json"));
		models = asList(read(dir, "models.json"));
		news = asList(read(dir, "news.json"));
		spots = asList(read(dir, "spots.json"));
		accounts = asList(read(dir, "accounts.json"));
		codes = asMap(read(dir, "codes.json"));
		forecasts = asMap(read(dir, "forecasts.json"));
		bulletin = asMap(read(dir, "bulletin.json"));
		vigilance = asMap(read(dir, "vigilance.json"));
		phen = asMap(read(dir, "phenomenes.json"));
		about = asMap(read(dir, "about.json"));
		specialMessage = asMap(read(dir, "special_message.json"));
		for (Object a : accounts)
			issueKeys(asMap(a));
		LocalDateTime now = now();
		for (Object o : asList(read(dir, "observations.json"))) {
			Map<String, Object> seed = asMap(o);
			Map<String, String> niveau2 = new LinkedHashMap<>();
			Map<String, Object> n2 = map(seed, "niveau2");
			if (n2 != null)
				for (Map.Entry<String, Object> e : n2.entrySet())
					niveau2.put(e.getKey(), e.getValue().toString());
			List<String> phenomenes = new ArrayList<>();
			for (Object p : list(seed, "phenomenes"))
				phenomenes.add(p.toString());
			Map<String, Object> obs = addObs(account(integer(seed, "id_compte", 0)), str(seed, "type"), seed,
					now.minusMinutes(integer(seed, "minutes_ago", 0)), phenomenes, niveau2, map(seed, "values"));
			if (Boolean.TRUE.equals(seed.get("photo")))
				addPhoto(obs, null);
		}
		for (Object o : asList(read(dir, "photos.json"))) {
			Map<String, Object> p = new LinkedHashMap<>(asMap(o));
			p.put("type", "photo");
			p.put("id_obs", 0);
			p.put("dh_prise", now.minusHours(integer(p, "hours_ago", 0)));
			photos.add(p);
			nextPhoto = Math.max(nextPhoto, integer(p, "id", 0) + 1);
		}
	}

	private static Object read(File dir, String name) throws IOException {
		return Json.parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> asList(Object o) {
		return (List<Object>) o;
	}

	private LocalDateTime now() {
		return LocalDateTime.now(zone).withNano(0);
	}

	private String fmt(LocalDateTime t) {
		return t.format(DT);
	}

	private LocalDateTime toUtc(LocalDateTime local) {
		return local.atZone(zone).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
	}

	private LocalDateTime fromUtc(LocalDateTime utc) {
		return utc.atZone(ZoneOffset.UTC).withZoneSameInstant(zone).toLocalDateTime();
	}

	private static double round(double v, int decimals) {
		double f = Math.pow(10, decimals);
		return Math.round(v * f) / f;
	}

	// ------------------------------------------------------------------ dispatch

	synchronized Map<String, Object> call(String route, Req r) {
		try {
			switch (route) {
			case "about": return ok(obj("text_html", about.getOrDefault(r.p("lang", "fr_FR"), about.get("fr_FR"))));
			case "accueil": return ok(accueil(r));
			case "accueil/live": return ok(live(r));
			case "actualites": return ok(actualites(r));
			case "actualites/commenter": return ok(commenter(r));
			case "bs": return ok(bs(r));
			case "carte/layers": return ok(layers(r));
			case "carte/observations": return ok(carteObservations(r));
			case "carte/station": return ok(carteStation(r));
			case "carte/station/get": return ok(carteStationGet(r));
			case "config/get": return ok(obj("stations_favorites", device(r).getOrDefault("favorites", arr())));
			case "config/set": return ok(configSet(r));
			case "connexion": return ok(connexion(r));
			case "connexion/oubli": return ok(obj("found", findAccount(r.p("search", "")) != null));
			case "electric/carte": return ok(electricCarte(r));
			case "electric/closest": return ok(electricClosest(r));
			case "electric/point": return ok(electricPoint(r));
			case "electric/tracking": return ok(tracking(r));
			case "geolocalisation": return ok(geolocalisation(r));
			case "inscription": return inscription(r);
			case "modeles": return ok(modeles(r));
			case "modeles/cartes": return ok(modelesCartes(r));
			case "observation": return ok(observation(r));
			case "observation/like": return ok(like(r, "obs:" + obs(r.p("id")).get("id"), true));
			case "observation/unlike": return ok(like(r, "obs:" + obs(r.p("id")).get("id"), false));
			case "photolive": return ok(photolive(r));
			case "photolive/like": return ok(like(r, "photo:" + photoRecord(r.i("id", 0)).get("id"), true));
			case "photolive/unlike": return ok(like(r, "photo:" + photoRecord(r.i("id", 0)).get("id"), false));
			case "prevision-automatique": return ok(prevision(r));
			case "publication-obs": return ok(publication(r));
			case "push/get": return ok(pushGet(r));
			case "push/list": return ok(obj("notifs", notifList(r)));
			case "push/register": return ok(pushRegister(r));
			case "push/subscribe": return ok(pushSubscribe(r));
			case "push/track": return ok(pushTrack(r));
			case "push/view": return ok(pushView(r));
			case "station-meteo": return ok(stationMeteo(r));
			case "station-meteo/search": return ok(stationSearch(r));
			case "vigilance-nationale": return ok(vigilanceNationale(r));
			case "vigilance-nationale/list": return ok(arr(obj("departements", vigilance.get("departements"))));
			default: throw new Fail("unknown_method", "unknown method " + route);
			}
		} catch (Fail f) {
			return obj("API", obj("status", "KO", "errorcode", f.code, "errormsg", f.getMessage()));
		}
	}

	private static Map<String, Object> ok(Object data) {
		return obj("API", obj("status", "OK", "errorcode", "0", "errormsg", ""), "DATA", data);
	}

	// ------------------------------------------------------------------ units and colours

	private static final String[][] UNITS = {
			// kind, request key, unit, scale to metric, offset to metric, label
			{ "temperature", "unit_temperature", "degC", "1", "0", "°C" },
			{ "temperature", "unit_temperature", "degF", "0.5555555555555556", "-17.77777777777778", "°F" },
			{ "temperature", "unit_temperature", "K", "1", "-273.15", "K" },
			{ "wind", "unit_wind", "kmh", "1", "0", "km/h" }, { "wind", "unit_wind", "ms", "3.6", "0", "m/s" },
			{ "wind", "unit_wind", "nds", "1.852", "0", "nds" }, { "prec", "unit_prec", "mm", "1", "0", "mm" },
			{ "prec", "unit_prec", "in", "25.4", "0", "in" }, { "vis", "unit_vis", "km", "1", "0", "km" },
			{ "vis", "unit_vis", "mi", "1.609344", "0", "mi" }, { "vis", "unit_vis", "nq", "1.852", "0", "nq" },
			{ "snow", "unit_snow", "cm", "1", "0", "cm" }, { "snow", "unit_snow", "in", "2.54", "0", "in" } };

	/** The unit row the request asks for this kind of value (the metric one by default); null for other kinds. */
	private static String[] unit(String kind, Req r) {
		String[] first = null;
		for (String[] u : UNITS) {
			if (!u[0].equals(kind))
				continue;
			if (first == null)
				first = u;
			if (u[2].equals(r.p(u[1])))
				return u;
		}
		return first;
	}

	/** A metric value in the request's unit. */
	private static double conv(String kind, double metric, Req r) {
		String[] u = unit(kind, r);
		if (u == null)
			return round(metric, 1);
		return round((metric - Double.parseDouble(u[4])) / Double.parseDouble(u[3]), u[2].equals("in") ? 2 : 1);
	}

	private static double toMetric(String kind, double v, Req r) {
		String[] u = unit(kind, r);
		return u == null ? v : v * Double.parseDouble(u[3]) + Double.parseDouble(u[4]);
	}

	private static String unitLabel(String kind, Req r) {
		String[] u = unit(kind, r);
		return u != null ? u[5] : kind.equals("deg") ? "°" : kind.equals("humidite") ? "%" : kind.equals("pression") ? "hPa" : "";
	}

	/** Kind and colour range of each station value. */
	private static final Object[][] PARAMS = { { "temperature", "temperature", -10, 35 },
			{ "point_de_rosee", "temperature", -10, 25 }, { "ressenti", "temperature", -15, 35 },
			{ "humidite", "humidite", 0, 100 }, { "pression", "pression", 980, 1040 }, { "pluie_1h", "prec", 0, 10 },
			{ "pluie_intensite", "prec", 0, 10 }, { "visibilite", "vis", 0, 40 }, { "vent_moyen", "wind", 0, 80 },
			{ "vent_rafales", "wind", 0, 120 }, { "rayonnement", "", 0, 900 } };

	private static Object[] param(String name) {
		for (Object[] p : PARAMS)
			if (p[0].equals(name))
				return p;
		return null;
	}

	/** "r,g,b" from blue (low) through green to red (high). */
	private static String colour(double v, double lo, double hi) {
		int[] c = rgb(v, lo, hi);
		return c[0] + "," + c[1] + "," + c[2];
	}

	private static int[] rgb(double v, double lo, double hi) {
		double f = Math.max(0, Math.min(1, (v - lo) / (hi - lo)));
		return new int[] { (int) (255 * Math.max(0, 2 * f - 1)), (int) (255 * (1 - Math.abs(2 * f - 1))), (int) (255 * Math.max(0, 1 - 2 * f)) };
	}

	// ------------------------------------------------------------------ geography

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static int bearing(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
	}

	private static boolean inBox(Req r, double lat, double lon) {
		double n = r.d("north", 90), s = r.d("south", -90), e = r.d("east", 180), w = r.d("west", -180);
		return lat <= n && lat >= s && (w <= e ? lon >= w && lon <= e : lon >= w || lon <= e);
	}

	private static String plain(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	/** The items sorted by distance from the request's position when it has one (not 0,0). */
	private static void byDistance(List<Object> items, double lat, double lon) {
		if (lat != 0 || lon != 0)
			items.sort(Comparator.comparingDouble(o -> distance(lat, lon, num(o, "latitude", 0), num(o, "longitude", 0))));
	}

	private static Map<String, Object> place(Map<String, Object> p, String name, String country, String dept, double lat, double lon) {
		double plat = num(p, "latitude", 0), plon = num(p, "longitude", 0);
		return obj("name", name, "countrycode", country, "dept", dept, "altitude", integer(p, "altitude", 0),
				"distance", (int) Math.round(distance(lat, lon, plat, plon)), "latitude", plat, "longitude", plon,
				"bearing", bearing(lat, lon, plat, plon));
	}

	private Map<String, Object> city(int geoid) {
		for (Object c : cities)
			if (integer(c, "geoid", 0) == geoid)
				return asMap(c);
		return null;
	}

	private Map<String, Object> nearestCity(double lat, double lon) {
		List<Object> l = new ArrayList<>(cities);
		byDistance(l, lat, lon);
		return asMap(l.get(0));
	}

	private Object geolocalisation(Req r) {
		String search = r.p("search");
		double lat = r.d("latitude", 0), lon = r.d("longitude", 0);
		List<Object> found = new ArrayList<>();
		for (Object c : cities)
			if (search == null || search.isEmpty() || "null".equals(search) || plain(str(c, "name")).contains(plain(search))
					|| str(c, "dept").equals(search.trim()))
				found.add(c);
		byDistance(found, lat, lon);
		List<Object> out = new ArrayList<>();
		for (Object c : found) {
			Map<String, Object> item = place(asMap(c), str(c, "name"), str(c, "countrycode"), str(c, "dept"), lat, lon);
			item.put("geoid", integer(c, "geoid", 0));
			out.add(item);
		}
		return out;
	}

	// ------------------------------------------------------------------ stations

	private Map<String, Object> station(String id) {
		for (Object s : stations)
			if (str(s, "id").equals(id) || String.valueOf(integer(s, "num", -1)).equals(id))
				return asMap(s);
		throw new Fail("unknown_station", "no station " + id);
	}

	private Map<String, Object> nearestStation(double lat, double lon) {
		List<Object> l = new ArrayList<>(stations);
		byDistance(l, lat, lon);
		return asMap(l.get(0));
	}

	/** Metric values of a station at a local time, interpolated in its daily profile of 3-hourly readings. */
	private Map<String, Double> reading(Map<String, Object> st, LocalDateTime t) {
		List<Object> rows = list(st, "readings");
		double h = t.getHour();
		int i = rows.size() - 1;
		while (i > 0 && at(asList(rows.get(i)), 0) > h)
			i--;
		List<Object> a = asList(rows.get(i)), b = asList(rows.get((i + 1) % rows.size()));
		double ha = at(a, 0), hb = i + 1 < rows.size() ? at(b, 0) : 24;
		double f = (h - ha) / (hb - ha);
		Map<String, Double> v = new HashMap<>();
		for (int c = 1; c < columns.size(); c++) {
			String name = columns.get(c).toString();
			boolean step = name.equals("vent_direction") || name.equals("temps");
			v.put(name, step ? at(a, c) : round(at(a, c) + f * (at(b, c) - at(a, c)), 1));
		}
		double temp = v.get("temperature"), hum = v.get("humidite"), wind = v.get("vent_moyen");
		double g = Math.log(hum / 100) + 17.62 * temp / (243.12 + temp);
		v.put("point_de_rosee", round(243.12 * g / (17.62 - g), 1));
		v.put("ressenti", round(temp <= 10 && wind > 4.8
				? 13.12 + 0.6215 * temp - 11.37 * Math.pow(wind, 0.16) + 0.3965 * temp * Math.pow(wind, 0.16) : temp, 1));
		v.put("pluie_intensite", v.get("pluie_1h"));
		return v;
	}

	private static double at(List<Object> row, int i) {
		return ((Number) row.get(i)).doubleValue();
	}

	private Map<String, Object> code(double c) {
		return asMap(codes.get(String.valueOf((int) c)));
	}

	private String label(Map<String, Object> code, Req r) {
		return str(code, r.p("lang", "fr_FR").startsWith("en") ? "en" : "fr");
	}

	/** One data row of station-meteo, in the request's units. */
	private Map<String, Object> stationData(Map<String, Object> st, LocalDateTime t, Req r) {
		Map<String, Double> v = reading(st, t);
		Map<String, Object> d = obj("dh_utc", fmt(toUtc(t)), "dh_loc", fmt(t));
		for (Object[] p : PARAMS) {
			String name = (String) p[0];
			d.put(name, conv((String) p[1], v.get(name), r));
			d.put(name + "_couleur", colour(v.get(name), ((Number) p[2]).doubleValue(), ((Number) p[3]).doubleValue()));
		}
		d.put("vent_direction", v.get("vent_direction").intValue());
		d.put("srad", v.get("rayonnement"));
		d.put("pluie", d.get("pluie_1h"));
		d.put("pluie_periode", 1);
		d.put("picto", r.base + "/img/picto/" + str(code(v.get("temps")), "fond") + ".png");
		return d;
	}

	private String graphHtml(Req r, String what) {
		return "<img src=\"" + r.base + "/img/graph/" + what + ".png?w={width}&h={height}\" width=\"{width}\" height=\"{height}\"/>";
	}

	private Object stationMeteo(Req r) {
		Map<String, Object> st = station(r.p("id", ""));
		LocalDateTime now = now().withMinute(0).withSecond(0);
		List<Object> data = new ArrayList<>();
		if ("true".equals(r.p("getLast"))) {
			for (int k = 23; k >= 0; k--)
				data.add(stationData(st, now.minusHours(k), r));
		} else {
			int y = r.i("year", 0);
			LocalDateTime end = y == 0 ? now : LocalDateTime.of(y, r.i("month", 1), r.i("day", 1), Math.min(23, r.i("hour", 23)), 0);
			if (end.isAfter(now))
				end = now;
			LocalDateTime start = y == 0 ? end.toLocalDate().atStartOfDay() : LocalDate.of(y, r.i("month", 1), r.i("day", 1)).atStartOfDay();
			for (LocalDateTime t = end; !t.isBefore(start); t = t.minusHours(1))
				data.add(stationData(st, t, r));
		}
		double tn = Double.MAX_VALUE, tx = -Double.MAX_VALUE, rr = 0, raf = 0;
		for (Object d : data) {
			tn = Math.min(tn, num(d, "temperature", 0));
			tx = Math.max(tx, num(d, "temperature", 0));
			rr += num(d, "pluie_1h", 0);
			raf = Math.max(raf, num(d, "vent_rafales", 0));
		}
		String id = str(st, "id");
		Map<String, Object> meta = obj("id", id, "genre", str(st, "genre"), "libelle", str(st, "libelle"),
				"departement", str(st, "departement"), "pays", str(st, "pays"), "pays_nom", str(st, "pays_nom"),
				"latitude", num(st, "latitude", 0), "longitude", num(st, "longitude", 0), "altitude", integer(st, "altitude", 0),
				"temperature_graph", r.base + "/img/graph/" + id + "/temperature-600x300.png",
				"pression_graph", r.base + "/img/graph/" + id + "/pression-600x300.png",
				"humidite_graph", r.base + "/img/graph/" + id + "/humidite-600x300.png",
				"webcam", webcams(st, r), "timezone", zone.getId(), "ens", num(st, "ens", 0),
				"temps", str(code(reading(st, now).get("temps")), "fond"), "params", stationParams,
				"graph", graphHtml(r, id + "/temperature"), "graph_line", graphHtml(r, id + "/temperature-line"));
		if (!data.isEmpty()) {
			meta.put("tn", round(tn, 1));
			meta.put("tx", round(tx, 1));
			meta.put("rr", round(rr, 1));
			meta.put("raf", round(raf, 1));
		}
		return obj("metadata", meta, "data", data);
	}

	private List<Object> webcams(Map<String, Object> st, Req r) {
		Map<String, Object> w = map(st, "webcam");
		if (w == null)
			return arr();
		LocalDateTime t = now().withSecond(0).minusMinutes(now().getMinute() % 10);
		return arr(obj("libelle", str(w, "libelle"), "distance", 0.0, "bearing", str(w, "bearing"),
				"url", r.base + "/img/webcam/" + str(st, "id") + "/" + t.format(STAMP) + "-640x480.png", "image_date", fmt(t)));
	}

	private Object stationSearch(Req r) {
		String search = r.p("search");
		double lat = r.d("latitude", 0), lon = r.d("longitude", 0);
		boolean located = lat != 0 || lon != 0;
		Map<String, Object> base = null;
		if (search != null && r.p("latitude") != null && !located) {
			base = asMap(cities.get(0));
			lat = num(base, "latitude", 0);
			lon = num(base, "longitude", 0);
		}
		List<Object> found = new ArrayList<>();
		for (Object s : stations)
			if (search == null || plain(str(s, "libelle")).contains(plain(search)) || str(s, "id").startsWith(search.trim())
					|| str(s, "departement").equals(search.trim()))
				found.add(s);
		byDistance(found, lat, lon);
		List<Object> matches = new ArrayList<>();
		for (Object s : found) {
			Map<String, Object> item = place(asMap(s), str(s, "libelle"), str(s, "pays"), str(s, "departement"), lat, lon);
			item.put("id", str(s, "id"));
			matches.add(item);
		}
		if (search == null || r.p("latitude") == null)
			return matches;
		return obj("geobase", obj("active", base != null ? "true" : "false", "base_city", base != null ? str(base, "name") : ""),
				"matches", matches);
	}

	/** The local time a request names with year/month/day/hour (UTC when utc is set); now when year is missing or 0. */
	private LocalDateTime requestTime(Req r, boolean utc) {
		int y = r.i("year", 0);
		if (y == 0)
			return now();
		LocalDateTime t = LocalDateTime.of(y, r.i("month", 1), r.i("day", 1), Math.min(23, r.i("hour", 0)), 0);
		return utc ? fromUtc(t) : t;
	}

	private Object carteStation(Req r) {
		String name = r.p("param", "temperature");
		Object[] p = param(name);
		List<Object> out = new ArrayList<>();
		if (p == null)
			return out;
		LocalDateTime t = requestTime(r, true);
		for (Object s : stations) {
			double lat = num(s, "latitude", 0), lon = num(s, "longitude", 0);
			if (!inBox(r, lat, lon))
				continue;
			double v = conv((String) p[1], reading(asMap(s), t).get(name), r);
			out.add(obj("id", integer(s, "num", 0), "icon", r.base + "/img/marker/" + name + "/" + v + "-40x20.png",
					"lat", lat, "lon", lon, "t", (int) Math.round(v), "anchor", arr(20, 10), "size", arr(40, 20)));
		}
		return out;
	}

	private Object carteStationGet(Req r) {
		Map<String, Object> st = station(r.p("id", ""));
		LocalDateTime t = requestTime(r, true).withMinute(0).withSecond(0);
		Map<String, Double> v = reading(st, t);
		double tmin = v.get("temperature"), tmax = tmin;
		for (LocalDateTime h = t.toLocalDate().atStartOfDay(); h.isBefore(t); h = h.plusHours(1)) {
			tmin = Math.min(tmin, reading(st, h).get("temperature"));
			tmax = Math.max(tmax, reading(st, h).get("temperature"));
		}
		Map<String, Object> code = code(v.get("temps"));
		int[] bg = rgb(v.get("temperature"), -10, 35);
		return obj("dh_utc", fmt(toUtc(t)), "id_station", str(st, "id"), "libelle", str(st, "libelle"),
				"humidite", v.get("humidite").intValue(), "pluie_1h", conv("prec", v.get("pluie_1h"), r),
				"point_de_rosee", conv("temperature", v.get("point_de_rosee"), r), "pression", v.get("pression"),
				"temperature", conv("temperature", v.get("temperature"), r), "temperature_max", conv("temperature", tmax, r),
				"temperature_min", conv("temperature", tmin, r), "temps_omm", v.get("temps"),
				"vent_direction", v.get("vent_direction"), "vent_moyen", conv("wind", v.get("vent_moyen"), r),
				"vent_rafales", conv("wind", v.get("vent_rafales"), r), "vent_rafales_10min", conv("wind", v.get("vent_rafales") * 0.9, r),
				"visibilite", conv("vis", v.get("visibilite"), r), "pluie_intensite", conv("prec", v.get("pluie_1h"), r),
				"altitude", num(st, "altitude", 0), "pictogramme_hd", r.base + "/img/picto/" + str(code, "fond") + "-128x128.png",
				"pictogramme_hd_bg", String.format("#%02X%02X%02X", bg[0], bg[1], bg[2]), "temps", label(code, r));
	}

	// ------------------------------------------------------------------ forecasts

	private String[] sun(Map<String, Object> c, LocalDate d) {
		double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + d.getDayOfYear()) / 365.0);
		double x = -Math.tan(Math.toRadians(num(c, "latitude", 0))) * Math.tan(decl);
		double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, x)))) / 15, noon = 12 - num(c, "longitude", 0) / 15;
		DateTimeFormatter f = DateTimeFormatter.ofPattern("HH:mm:ss");
		return new String[] { fromUtc(d.atStartOfDay().plusSeconds((long) ((noon - ha) * 3600))).format(f),
				fromUtc(d.atStartOfDay().plusSeconds((long) ((noon + ha) * 3600))).format(f) };
	}

	private List<Object> forecastDays(Map<String, Object> city) {
		Map<String, Object> f = map(map(forecasts, "cities"), String.valueOf(integer(city, "geoid", 0)));
		if (f == null)
			throw new Fail("unknown_geoid", "no forecast for " + integer(city, "geoid", 0));
		return list(f, "days");
	}

	/** A city's forecast: its data rows (mini, maxi, pluie, vent_max, vent_dir, matin, apres_midi) from today on, with 3-hourly details derived from them. */
	private Object prevision(Req r) {
		Map<String, Object> c = city(r.i("geoid", 0));
		if (c == null)
			throw new Fail("unknown_geoid", "no city " + r.p("geoid"));
		boolean en = r.p("lang", "fr_FR").startsWith("en");
		List<Object> days = new ArrayList<>();
		LocalDate today = LocalDate.now(zone);
		List<Object> rows = forecastDays(c);
		for (int k = 0; k < rows.size(); k++) {
			List<Object> d = asList(rows.get(k));
			LocalDate day = today.plusDays(k);
			double mini = at(d, 0), maxi = at(d, 1), pluie = at(d, 2), vent = at(d, 3);
			String[] sun = sun(c, day);
			String dayLabel = day.getDayOfWeek().getDisplayName(TextStyle.FULL, en ? Locale.ENGLISH : Locale.FRENCH) + " "
					+ day.getDayOfMonth() + " " + day.getMonth().getDisplayName(TextStyle.FULL, en ? Locale.ENGLISH : Locale.FRENCH);
			int rainy = (code(at(d, 5)).containsKey("pluie") ? 4 : 0) + (code(at(d, 6)).containsKey("pluie") ? 4 : 0);
			List<Object> details = new ArrayList<>();
			for (int h = 0; h < 24; h += 3) {
				double f = (1 + Math.cos(2 * Math.PI * (h - 15) / 24)) / 2, t = round(mini + (maxi - mini) * f, 1);
				double hum = round(95 - 40 * f, 0), wind = round(vent * 0.6 * (0.7 + 0.3 * f), 0), gust = round(vent * (0.7 + 0.3 * f), 0);
				int cnum = (int) at(d, h < 12 ? 5 : 6);
				Map<String, Object> cd = code(cnum);
				boolean wet = cd.containsKey("pluie");
				double rain = round(rainy == 0 ? pluie / 8 : wet ? pluie / rainy : 0, 1), press = round(1018 - pluie * 0.8 - vent * 0.1, 0);
				double g = Math.log(hum / 100) + 17.62 * t / (243.12 + t);
				int neb = cnum == 1 ? 0 : cnum == 2 ? 25 : wet || cnum >= 7 ? 90 : 60;
				details.add(obj("heure", h, "temperature", conv("temperature", t, r), "temperature_couleur", colour(t, -10, 35),
						"humidite", hum, "humidite_couleur", colour(hum, 0, 100), "pluie_3h", conv("prec", rain, r),
						"pluie_3h_couleur", colour(rain, 0, 10), "pluie_conv_3h", cnum == 5 ? conv("prec", rain, r) : 0.0,
						"vent_moy", conv("wind", wind, r), "vent_moy_couleur", colour(wind, 0, 80), "rafales", conv("wind", gust, r),
						"rafales_couleur", colour(gust, 0, 120), "pression", press, "pression_couleur", colour(press, 980, 1040),
						"neige", cnum == 6, "point_rosee", conv("temperature", round(243.12 * g / (17.62 - g), 1), r),
						"vent_dir", (int) at(d, 4), "stormmotion", cnum == 5 ? 35.0 : 0.0,
						"cape", cnum == 5 ? 1200.0 : 50.0,
						"nebulosite", obj("totale", neb, "haute", neb / 3, "moyenne", neb / 2, "basse", neb),
						"pictogramme", str(cd, "fond"), "pictogramme_url", r.base + "/img/temps/" + cnum + ".png"));
			}
			days.add(obj("day_FR", dayLabel.substring(0, 1).toUpperCase() + dayLabel.substring(1), "day", day.toString(),
					"saint", "", "lever_soleil", sun[0], "coucher_soleil", sun[1], "vent_max_couleur", colour(vent, 0, 120),
					"temperature", obj("mini", conv("temperature", mini, r), "maxi", conv("temperature", maxi, r),
							"mini_couleur", colour(mini, -10, 35), "maxi_couleur", colour(maxi, -10, 35)),
					"cumul_pluie", conv("prec", pluie, r), "cumul_pluie_couleur", colour(pluie, 0, 30),
					"vent_max", (int) Math.round(conv("wind", vent, r)), "matin", period(at(d, 5), r), "apres_midi", period(at(d, 6), r),
					"details", details));
		}
		Map<String, Object> f = map(map(forecasts, "cities"), String.valueOf(integer(c, "geoid", 0)));
		Map<String, Object> out = obj("mise_a_jour", fmt(now().withMinute(0).withSecond(0)), "region", str(c, "region"),
				"has_text", true, "text", str(f, "text"), "prevision", days);
		if ("1".equals(r.p("graph")))
			out.put("graph", graphHtml(r, "prevision/" + integer(c, "geoid", 0)));
		return out;
	}

	private Map<String, Object> period(double code, Req r) {
		Map<String, Object> c = code(code);
		return obj("code", (int) code, "texte", label(c, r), "image", str(c, "fond"), "image_url", r.base + "/img/temps/" + (int) code + ".png");
	}

	// ------------------------------------------------------------------ home

	private Object accueil(Req r) {
		double lat = r.d("latitude", 0), lon = r.d("longitude", 0);
		if (lat == 0 && lon == 0) {
			lat = num(cities.get(0), "latitude", 0);
			lon = num(cities.get(0), "longitude", 0);
		}
		Map<String, Object> st;
		try {
			st = station(r.p("force_station_id", "null"));
		} catch (Fail f) {
			st = nearestStation(lat, lon);
		}
		Map<String, Object> c = city(r.i("force_previ_id", 0));
		if (c == null)
			c = nearestCity(lat, lon);
		LocalDateTime now = now().withMinute(0).withSecond(0);
		Map<String, Object> d = stationData(st, now, r);
		Map<String, Object> obs = obj("id", str(st, "id"), "libelle", str(st, "libelle"), "partial", false,
				"temperature", d.get("temperature"), "humidite", d.get("humidite"), "pression", d.get("pression"),
				"pluie", d.get("pluie_1h"), "pluie_periode", 1, "vent_moyen", d.get("vent_moyen"), "vent_rafales", d.get("vent_rafales"),
				"picto", d.get("picto"), "dh_loc", d.get("dh_loc"), "temps", str(code(reading(st, now).get("temps")), "fond"),
				"temps_url", d.get("picto"), "graph", graphHtml(r, str(st, "id") + "/temperature"),
				"graph_line", graphHtml(r, str(st, "id") + "/temperature-line"));
		List<Object> prevision = new ArrayList<>();
		List<Object> rows = forecastDays(c);
		for (int k = 0; k < rows.size(); k++) {
			List<Object> row = asList(rows.get(k));
			prevision.add(obj("day", LocalDate.now(zone).plusDays(k).toString(), "temps", str(code(at(row, 6)), "fond"),
					"temperature", obj("mini", conv("temperature", at(row, 0), r), "maxi", conv("temperature", at(row, 1), r)),
					"cumul_pluie", conv("prec", at(row, 2), r), "vent_max", (int) Math.round(conv("wind", at(row, 3), r)),
					"matin", obj("image_url", r.base + "/img/temps/" + (int) at(row, 5) + ".png"),
					"apres_midi", obj("image_url", r.base + "/img/temps/" + (int) at(row, 6) + ".png")));
		}
		Map<String, Object> previ = obj("out_of_bounds", false, "geoid", integer(c, "geoid", 0), "name", str(c, "name"),
				"partial", false, "graph", graphHtml(r, "prevision/" + integer(c, "geoid", 0)), "pays", str(c, "countrycode"),
				"prevision", prevision);
		List<Object> images = new ArrayList<>();
		for (Object e : list(bulletin, "elements"))
			images.add(r.base + "/img/bs/element/" + integer(e, "id", 0) + "-600x400.png");
		Map<String, Object> bs = obj("id", integer(bulletin, "id", 0), "dh_mise_a_jour", str(bulletin, "dh_mise_a_jour"),
				"extract", str(bulletin, "introduction"), "images_defilantes", images);
		Map<String, int[]> byType = new LinkedHashMap<>();
		for (Object det : list(vigilance, "details")) {
			int colour = integer(det, "couleur_dpt", 0);
			for (Object t : list(det, "types_vigi_dpt"))
				if (colour >= 2)
					byType.computeIfAbsent(t.toString(), x -> new int[2])[colour - 2]++;
		}
		List<Object> pictos = new ArrayList<>();
		for (Map.Entry<String, int[]> e : byType.entrySet())
			pictos.add(obj("image", r.base + "/img/vigi/" + e.getKey() + ".png", "nb_orange", e.getValue()[0], "nb_rouge", e.getValue()[1]));
		// The home's server message (its dialog is shown once per key); a JSON null when the file holds none.
		Map<String, Object> text = specialMessage == null ? null : map(specialMessage, r.p("lang", "fr_FR").startsWith("en") ? "en_US" : "fr_FR");
		Object special = text == null ? null : obj("key", str(specialMessage, "key"), "text", str(text, "text"),
				"button_text", str(text, "button_text"), "button_url", r.base + "/page/" + str(specialMessage, "page") + ".html");
		return obj("bs", bs, "obs", arr(obs), "previ", arr(previ),
				"vigi", arr(obj("texte", str(vigilance, "commentaire"), "pictos", pictos)), "special_message", special);
	}

	// ------------------------------------------------------------------ accounts

	private void issueKeys(Map<String, Object> a) {
		a.put("user_unique", UUID.nameUUIDFromBytes(("user:" + a.get("id_compte") + a.get("username")).getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
		a.put("SALT2", UUID.nameUUIDFromBytes(("salt:" + a.get("id_compte") + a.get("username")).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16));
		nextAccount = Math.max(nextAccount, integer(a, "id_compte", 0) + 1);
	}

	private Map<String, Object> account(int id) {
		for (Object a : accounts)
			if (integer(a, "id_compte", 0) == id)
				return asMap(a);
		return null;
	}

	private Map<String, Object> findAccount(String name) {
		for (Object a : accounts)
			if (str(a, "username").equalsIgnoreCase(name.trim()) || str(a, "mail").equalsIgnoreCase(name.trim()))
				return asMap(a);
		return null;
	}

	/** The signed-in account named by id_compte; fails for 0, unknown or not active accounts. */
	private Map<String, Object> signedIn(Req r) {
		Map<String, Object> a = account(r.i("id_compte", 0));
		if (a == null || !"ok".equals(str(a, "status")))
			throw new Fail("not_logged", "unknown account");
		return a;
	}

	private String avatar(Req r, Object id) {
		return r.base + "/img/user/" + id + "-100x100.png";
	}

	private Object connexion(Req r) {
		Map<String, Object> a = findAccount(r.p("username", ""));
		if (a == null)
			return obj("authentication", "failed", "error", "wrong_username");
		String pw = str(a, "password");
		boolean good = pw.equals(r.p("password_raw")) || md5(r.p("timestamp", "") + pw + "YOUR_PASSWORD_SALT").equalsIgnoreCase(r.p("password", ""));
		if (!good)
			return obj("authentication", "failed", "error", "wrong_password");
		if (!"ok".equals(str(a, "status")))
			return obj("authentication", "failed", "error", str(a, "status"));
		return obj("authentication", "success", "error", "", "id_compte", integer(a, "id_compte", 0),
				"user_unique", str(a, "user_unique"), "SALT2", str(a, "SALT2"));
	}

	private static String md5(String s) {
		try {
			byte[] h = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : h)
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Map<String, Object> inscription(Req r) {
		String username = r.p("username", "").trim(), mail = r.p("mail", "").trim(), password = r.p("password", "");
		String code = username.isEmpty() || mail.isEmpty() || password.isEmpty() ? "missing_field"
				: !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "wrong_mail"
				: findAccount(username) != null ? "username_taken" : findAccount(mail) != null ? "mail_taken" : null;
		if (code != null)
			return obj("API", obj("status", "KO", "errorcode", code, "errormsg", code), "DATA", obj("errorcode", code, "errormsg", code));
		Map<String, Object> a = obj("id_compte", nextAccount, "username", username, "password", password, "mail", mail,
				"pseudo", username, "nom", r.p("nom", ""), "prenom", r.p("prenom", ""), "status", "ok", "ville", r.p("ville", ""),
				"geoid", r.i("geoid", 0), "pays", r.p("pays", ""), "dept", r.p("dept", ""),
				"latitude", r.d("latitude", 0), "longitude", r.d("longitude", 0));
		issueKeys(a);
		accounts.add(a);
		return ok(obj("errorcode", "0", "errormsg", "", "id_compte", integer(a, "id_compte", 0)));
	}

	// ------------------------------------------------------------------ observations

	/** Adds an observation; values are metric (numbers) or text. */
	private Map<String, Object> addObs(Map<String, Object> author, String type, Map<String, Object> place, LocalDateTime date,
			List<String> phenomenes, Map<String, String> niveau2, Map<String, Object> values) {
		Map<String, Object> o = obj("id", String.valueOf(nextObs++), "type", type, "city", str(place, "ville"),
				"country", str(place, "countrycode"), "departement", str(place, "departement"),
				"latitude", num(place, "latitude", 0), "longitude", num(place, "longitude", 0),
				"elevation", place.containsKey("elevation") ? integer(place, "elevation", 0) : -99999, "date", date,
				"text", str(place, "commentaire") == null ? "" : str(place, "commentaire"),
				"id_compte", author == null ? 0 : integer(author, "id_compte", 0), "user", author == null ? "" : str(author, "pseudo"),
				"phenomenes", phenomenes, "niveau2", niveau2, "values", values == null ? new LinkedHashMap<>() : values);
		observations.add(o);
		return o;
	}

	private Map<String, Object> addPhoto(Map<String, Object> obs, String upload) {
		Map<String, Object> p = obj("id", nextPhoto++, "type", "obs", "id_obs", Integer.parseInt(str(obs, "id")),
				"titre", phenLabel(obs), "lieu", str(obs, "city"), "dh_prise", obs.get("date"), "departement", str(obs, "departement"),
				"latitude", obs.get("latitude"), "longitude", obs.get("longitude"), "altitude", Math.max(0, integer(obs, "elevation", 0)),
				"id_compte", obs.get("id_compte"), "evaluation", 0, "nb_evaluations", 0, "description", str(obs, "text"),
				"exif", obj("appareil", "", "iso", "", "focale", "", "exposition", "", "ouverture", ""), "upload", upload);
		photos.add(p);
		obs.put("photo", p);
		return p;
	}

	private String phenLabel(Map<String, Object> obs) {
		List<Object> l = list(obs, "phenomenes");
		Map<String, Object> c = l.isEmpty() ? null : map(map(phen, "codes"), l.get(0).toString());
		return c == null ? str(obs, "city") : str(c, "fr");
	}

	private Map<String, Object> obs(String id) {
		for (Map<String, Object> o : observations)
			if (o.get("id").equals(id))
				return o;
		if (id != null && id.startsWith("wc-"))
			return webcamObs(station(id.substring(3)));
		throw new Fail("unknown_observation", "no observation " + id);
	}

	/** A webcam seen as an observation (type WC). */
	private Map<String, Object> webcamObs(Map<String, Object> st) {
		LocalDateTime now = now().withMinute(0).withSecond(0);
		Map<String, Double> v = reading(st, now);
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("temperature", v.get("temperature"));
		values.put("ventmoy", v.get("vent_moyen"));
		Map<String, Object> o = obj("id", "wc-" + str(st, "id"), "type", "WC", "city", str(map(st, "webcam"), "libelle"),
				"country", str(st, "pays"), "departement", str(st, "departement"), "latitude", num(st, "latitude", 0),
				"longitude", num(st, "longitude", 0), "elevation", integer(st, "altitude", 0), "date", now, "text", str(st, "libelle"),
				"id_compte", 0, "user", "", "phenomenes", arr(), "niveau2", new LinkedHashMap<>(), "values", values,
				"fond", str(code(v.get("temps")), "fond"), "station", str(st, "id"));
		return o;
	}

	private String photoUrl(Req r, Map<String, Object> p, int width) {
		if (p == null)
			return "";
		if (p.get("upload") != null)
			return r.base + "/photos/" + p.get("upload");
		return r.base + "/img/photo/" + p.get("id") + "-" + width + "x" + (width * 3 / 4) + ".png";
	}

	private List<Object> pictos(Map<String, Object> o, Req r) {
		List<Object> out = new ArrayList<>();
		Map<String, Object> n2 = map(o, "niveau2");
		for (Object p : list(o, "phenomenes")) {
			Map<String, Object> c = map(map(phen, "codes"), p.toString());
			out.add(obj("picto", r.base + "/img/picto/" + p + ".png", "value", n2.containsKey(p.toString()) ? n2.get(p.toString()) : "",
					"unit", "", "text", c == null ? p.toString() : str(c, "fr")));
		}
		for (Map.Entry<String, Object> e : n2.entrySet())
			if (!list(o, "phenomenes").contains(e.getKey()))
				out.add(obj("picto", r.base + "/img/picto/" + e.getKey() + ".png", "value", e.getValue(), "unit", "", "text", e.getKey()));
		for (Map.Entry<String, Object> e : map(o, "values").entrySet()) {
			List<Object> def = list(map(phen, "values"), e.getKey());
			String kind = def.isEmpty() ? "" : def.get(0).toString();
			Object value = e.getValue() instanceof Number ? (Object) conv(kind, ((Number) e.getValue()).doubleValue(), r) : e.getValue();
			out.add(obj("picto", r.base + "/img/picto/" + e.getKey() + ".png", "value", value, "unit", unitLabel(kind, r),
					"text", def.isEmpty() ? e.getKey() : def.get(1).toString()));
		}
		return out;
	}

	private String fond(Map<String, Object> o) {
		if (o.containsKey("fond"))
			return str(o, "fond");
		List<Object> l = list(o, "phenomenes");
		Map<String, Object> c = l.isEmpty() ? null : map(map(phen, "codes"), l.get(0).toString());
		return c == null ? "peunuageux" : str(c, "fond");
	}

	private Object observation(Req r) {
		Map<String, Object> o = obs(r.p("id"));
		int width = r.i("thumb_width", 640);
		String fond = fond(o);
		Map<String, Object> c = null;
		for (Object x : map(phen, "codes").values())
			if (str(x, "fond").equals(fond))
				c = asMap(x);
		List<Object> animation = new ArrayList<>();
		String photo = photoUrl(r, map(o, "photo"), width), full = photoUrl(r, map(o, "photo"), 1536);
		if ("WC".equals(o.get("type"))) {
			Map<String, Object> st = station(str(o, "station"));
			photo = full = str(asMap(webcams(st, r).get(0)), "url");
			for (int k = 5; k >= 0; k--)
				animation.add(obj("image", r.base + "/img/webcam/" + str(st, "id") + "/" + now().minusMinutes(10 * k).format(STAMP) + "-640x480.png"));
		}
		return obj("city", str(o, "city"), "date", fmt((LocalDateTime) o.get("date")), "elevation", o.get("elevation"),
				"latitude", o.get("latitude"), "longitude", o.get("longitude"), "photo", photo, "photo_full", full,
				"text", str(o, "text"), "country", str(o, "country"), "user", str(o, "user"), "departement", str(o, "departement"),
				"image_fond", fond, "image_fond_url", r.base + "/img/fond/" + fond + "-1080x600.png",
				"picto_bg", c == null ? "#4FA3E0" : str(c, "bg"), "animation", animation, "pictos", pictos(o, r),
				"likes", likesOf("obs:" + o.get("id"), r));
	}

	private Map<String, Object> likesOf(String key, Req r) {
		Set<Integer> set = likes.getOrDefault(key, Collections.emptySet());
		List<Object> users = new ArrayList<>();
		for (int id : set) {
			Map<String, Object> a = account(id);
			users.add(obj("pseudo", a == null ? "" : str(a, "pseudo"), "id", id, "photo", avatar(r, id)));
		}
		return obj("has_liked", set.contains(r.i("id_compte", 0)), "count", set.size(), "users", users);
	}

	private Object like(Req r, String key, boolean on) {
		int id = integer(signedIn(r), "id_compte", 0);
		if (on)
			likes.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(id);
		else if (likes.containsKey(key))
			likes.get(key).remove(id);
		return obj();
	}

	private List<Map<String, Object>> newestObservations() {
		List<Map<String, Object>> l = new ArrayList<>(observations);
		l.sort((a, b) -> ((LocalDateTime) b.get("date")).compareTo((LocalDateTime) a.get("date")));
		return l;
	}

	private Object live(Req r) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> o : newestObservations()) {
			if (out.size() >= r.i("limit", 4))
				break;
			List<Object> pictos = new ArrayList<>();
			for (Object p : pictos(o, r))
				pictos.add(obj("picto", str(p, "picto"), "value", asMap(p).get("value"), "unit", str(p, "unit")));
			out.add(obj("id", str(o, "id"), "type", str(o, "type"), "city", str(o, "city"), "date", fmt((LocalDateTime) o.get("date")),
					"photos", photoUrl(r, map(o, "photo"), r.i("thumb_width", 100)), "text", str(o, "text"), "user", str(o, "user"),
					"userpic", ((Number) o.get("id_compte")).intValue() == 0 ? "" : avatar(r, o.get("id_compte")), "pictos", pictos));
		}
		return out;
	}

	private Object carteObservations(Req r) {
		LocalDateTime end = requestTime(r, false).withMinute(59).withSecond(59), start = end.minusHours(24);
		List<Object> out = new ArrayList<>();
		boolean webcams = r.i("webcams", 0) == 1;
		for (Object s : stations) {
			double lat = num(s, "latitude", 0), lon = num(s, "longitude", 0);
			if (!inBox(r, lat, lon) || webcams && map(s, "webcam") == null)
				continue;
			String time = now().format(HM);
			if (webcams)
				out.add(obj("id", "wc-" + str(s, "id"), "type", "WC", "icon", r.base + "/img/icon/webcam-24x24.png", "lat", lat,
						"lon", lon, "time", time, "anchor", arr(12, 12), "size", arr(24, 24), "stid", str(s, "id")));
			else
				out.add(obj("id", str(s, "id"), "type", "ST", "icon", r.base + "/img/marker/temperature/"
						+ conv("temperature", reading(asMap(s), end.withMinute(0)).get("temperature"), r) + "-40x20.png",
						"lat", lat, "lon", lon, "time", time, "anchor", arr(20, 10), "size", arr(40, 20), "stid", str(s, "id")));
		}
		if (webcams)
			return out;
		for (Map<String, Object> o : newestObservations()) {
			LocalDateTime d = (LocalDateTime) o.get("date");
			double lat = num(o, "latitude", 0), lon = num(o, "longitude", 0);
			if (d.isAfter(start) && !d.isAfter(end) && inBox(r, lat, lon)) {
				Map<String, Object> st = nearestStation(lat, lon);
				boolean near = distance(lat, lon, num(st, "latitude", 0), num(st, "longitude", 0)) < 20000;
				out.add(obj("id", str(o, "id"), "type", str(o, "type"), "icon", r.base + "/img/picto/" + fond(o) + "-32x32.png",
						"lat", lat, "lon", lon, "time", d.format(HM), "anchor", arr(16, 16), "size", arr(32, 32),
						"stid", near ? str(st, "id") : ""));
			}
		}
		return out;
	}

	private Object publication(Req r) {
		Map<String, Object> a = signedIn(r);
		Map<String, Object> place = obj("ville", r.p("ville", ""), "countrycode", r.p("countrycode", ""),
				"departement", r.p("departement", ""), "latitude", r.d("latitude", 0), "longitude", r.d("longitude", 0),
				"commentaire", r.p("commentaire", ""));
		Map<String, Object> c = city(r.i("geonameid", 0));
		if (c != null)
			place.put("elevation", integer(c, "altitude", 0));
		LocalDateTime date = now();
		try {
			LocalDateTime at = LocalDate.now(zone).atTime(java.time.LocalTime.parse(r.p("heure", "")));
			date = at.isAfter(date.plusMinutes(5)) ? at.minusDays(1) : at;
		} catch (RuntimeException e) {
			// no usable "heure": now
		}
		Map<String, String> niveau2 = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> e : r.params.entrySet())
			if (e.getKey().startsWith("niveau2_"))
				niveau2.put(e.getKey().substring(8).replace("[]", ""), String.join(", ", e.getValue()));
		Map<String, Object> values = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : map(phen, "values").entrySet()) {
			String v = r.p(e.getKey());
			if (v == null || v.isEmpty() || v.equals("-9999"))
				continue;
			try {
				values.put(e.getKey(), round(toMetric(asList(e.getValue()).get(0).toString(), Double.parseDouble(v), r), 2));
			} catch (NumberFormatException x) {
				values.put(e.getKey(), v);
			}
		}
		Map<String, Object> o = addObs(a, "TC", place, date, new ArrayList<>(r.all("phenomenes_niveau1[]")), niveau2, values);
		if (r.files.containsKey("photo")) {
			String key = "obs-" + o.get("id") + ".jpg";
			uploads.put(key, new Object[] { r.fileTypes.get("photo"), r.files.get("photo") });
			addPhoto(o, key);
		}
		return obj("id", o.get("id"));
	}

	Object[] photo(String key) {
		synchronized (this) {
			return uploads.get(key);
		}
	}

	// ------------------------------------------------------------------ photolive

	private Map<String, Object> photoRecord(int id) {
		for (Map<String, Object> p : photos)
			if (integer(p, "id", 0) == id)
				return p;
		throw new Fail("unknown_photo", "no photo " + id);
	}

	private Object photolive(Req r) {
		List<Map<String, Object>> l = new ArrayList<>(photos);
		l.sort((a, b) -> ((LocalDateTime) b.get("dh_prise")).compareTo((LocalDateTime) a.get("dh_prise")));
		int onlyId = r.i("only_id", 0), onlyPhoto = r.i("only_photoid", 0), width = r.i("thumb_width", 640);
		List<Object> out = new ArrayList<>();
		int skip = r.i("start", 0), number = r.i("number", 60);
		for (Map<String, Object> p : l) {
			if (onlyId != 0 && integer(p, "id_compte", 0) != onlyId || onlyPhoto != 0 && integer(p, "id", 0) != onlyPhoto)
				continue;
			if (skip-- > 0)
				continue;
			if (out.size() >= number)
				break;
			Map<String, Object> a = account(integer(p, "id_compte", 0));
			out.add(obj("id", integer(p, "id", 0), "type", str(p, "type"), "id_obs", integer(p, "id_obs", 0), "titre", str(p, "titre"),
					"lieu", str(p, "lieu"), "dh_prise", fmt((LocalDateTime) p.get("dh_prise")), "departement", str(p, "departement"),
					"photo_url", photoUrl(r, p, width), "latitude", num(p, "latitude", 0), "longitude", num(p, "longitude", 0),
					"altitude", integer(p, "altitude", 0), "pseudo", a == null ? "" : str(a, "pseudo"),
					"evaluation", integer(p, "evaluation", 0), "nb_evaluations", integer(p, "nb_evaluations", 0),
					"description", str(p, "description"), "exif", p.get("exif"), "likes", likesOf("photo:" + p.get("id"), r)));
		}
		return out;
	}

	// ------------------------------------------------------------------ news and bulletins

	private Object actualites(Req r) {
		List<Object> l = new ArrayList<>(news);
		l.sort((a, b) -> str(b, "dh_pub").compareTo(str(a, "dh_pub")));
		int only = r.i("only_id", 0), skip = r.i("start", 0), number = r.i("number", 50);
		List<Object> out = new ArrayList<>();
		for (Object n : l) {
			if (only != 0 && integer(n, "id", 0) != only)
				continue;
			if (skip-- > 0)
				continue;
			if (out.size() >= number)
				break;
			List<Object> comments = new ArrayList<>();
			for (Object c : list(n, "commentaires")) {
				Map<String, Object> a = account(integer(c, "id_compte", 0));
				comments.add(obj("id_compte", integer(c, "id_compte", 0), "pseudo", a == null ? "" : str(a, "pseudo"),
						"dh", str(c, "dh"), "commentaire", str(c, "commentaire"), "profile_picture", avatar(r, asMap(c).get("id_compte"))));
			}
			int id = integer(n, "id", 0);
			out.add(obj("id", id, "titre", str(n, "titre"), "categorie", str(n, "categorie"),
					"categorie_libelle", str(n, "categorie_libelle"), "dh_pub", str(n, "dh_pub"), "extrait", str(n, "extrait"),
					"image", r.base + "/img/actu/" + id + "-" + r.i("thumb_width", 340) + "x" + r.i("thumb_width", 340) * 2 / 3 + ".png",
					"dh_modification", str(n, "dh_modification"), "content", str(n, "content"), "id_compte", integer(n, "id_compte", 0),
					"auteur", str(n, "auteur"), "profile_picture", avatar(r, asMap(n).get("id_compte")),
					"nb_commentaires", comments.size(), "permalink", r.base + "/page/actu/" + id + ".html", "commentaires", comments));
		}
		return out;
	}

	private Object commenter(Req r) {
		Map<String, Object> a = signedIn(r);
		String text = r.p("text", "").trim();
		if (text.isEmpty())
			throw new Fail("empty_comment", "empty comment");
		for (Object n : news)
			if (integer(n, "id", 0) == r.i("id", 0)) {
				list(n, "commentaires").add(obj("id_compte", integer(a, "id_compte", 0), "dh", fmt(now()), "commentaire", text));
				return obj();
			}
		throw new Fail("unknown_news", "no news " + r.p("id"));
	}

	private Object bs(Req r) {
		int id = integer(bulletin, "id", 0);
		if (r.p("id") != null && r.i("id", 0) != id)
			throw new Fail("unknown_bs", "no bulletin " + r.p("id"));
		Map<String, Object> out = new LinkedHashMap<>(bulletin);
		List<Object> elements = new ArrayList<>();
		for (Object e : list(bulletin, "elements")) {
			Map<String, Object> el = new LinkedHashMap<>(asMap(e));
			el.put("image", r.base + "/img/bs/element/" + integer(e, "id", 0) + "-" + r.i("thumb_width", 60) + "x" + r.i("thumb_width", 60) + ".png");
			elements.add(el);
		}
		out.put("elements", elements);
		out.put("url", r.base + "/page/bs/" + id + ".html");
		out.put("carte_dpts", r.base + "/img/bs/" + id + "/carte-" + r.i("width", 600) + "x" + r.i("width", 600) + ".png");
		return out;
	}

	String page(String kind, String id) {
		synchronized (this) {
			if (kind.equals("bs") && id.equals(String.valueOf(integer(bulletin, "id", 0))))
				return "<html><body><h1>" + str(bulletin, "titre") + "</h1>" + str(bulletin, "intro_html") + str(bulletin, "situation_evolution") + "</body></html>";
			for (Object n : news)
				if (kind.equals("actu") && id.equals(String.valueOf(integer(n, "id", 0))))
					return "<html><body><h1>" + str(n, "titre") + "</h1>" + str(n, "content") + "</body></html>";
			return null;
		}
	}

	private Object vigilanceNationale(Req r) {
		int max = 1;
		for (Object d : list(vigilance, "details"))
			max = Math.max(max, integer(d, "couleur_dpt", 1));
		return obj("commentaire", str(vigilance, "commentaire"), "couleur_max", max, "image", r.base + "/img/vigilance/carte-600x600.png",
				"image_miniature", r.base + "/img/vigilance/carte-150x150.png", "details", vigilance.get("details"));
	}

	// ------------------------------------------------------------------ maps: layers, models, carto.php

	private LocalDateTime lastFrame(int step) {
		LocalDateTime t = LocalDateTime.now(ZoneOffset.UTC).withSecond(0).withNano(0);
		long minutes = t.getHour() * 60 + t.getMinute();
		return t.toLocalDate().atStartOfDay().plusMinutes(minutes - minutes % step);
	}

	private Object layers(Req r) {
		boolean accum = r.p("accum", "0").startsWith("1");
		List<Object> out = new ArrayList<>();
		for (Object o : layers) {
			Map<String, Object> l = new LinkedHashMap<>(asMap(o));
			if (Boolean.TRUE.equals(l.remove("accum")) && !accum)
				continue;
			String param = str(l, "param"), type = str(l, "type");
			int step = integer(map(l, "archive"), "step_minutes", 60);
			LocalDateTime last = lastFrame(step);
			String prefix = r.base + "/tiles/" + param + "/";
			if (prefix.length() < 84)
				prefix += new String(new char[84 - prefix.length()]).replace('\0', 'p') + "/";
			l.put("legend", r.base + "/img/legend/" + param + "-300x40.png");
			l.put("key1", tileKey(1, param));
			l.put("key2", tileKey(2, param));
			l.put("key3", tileKey(3, param));
			l.put("tiles", prefix + "{z}/{x}/{y}.png");
			// hourly station layers are dated to the hour: the app fills no {minute} for them
			l.put("tiles_date", prefix + "{z}/{x}/{y}.png?date={year}{month}{day}{hour}" + (type.equals("station") ? "" : "{minute}") + "&sign={md5}");
			l.put("last", obj("year", last.getYear(), "month", last.getMonthValue(), "day", last.getDayOfMonth(),
					"hour", last.getHour(), "minute", last.getMinute()));
			List<Object> frames = new ArrayList<>();
			for (int k = integer(map(l, "archive"), "available", 0) - 1; k >= 0; k--) {
				LocalDateTime t = last.minusMinutes((long) k * step);
				frames.add(obj("date", fmt(t), "url", r.base + "/img/static/" + param + "/" + t.format(STAMP) + "-600x600.png"));
			}
			l.put("static_images", obj("has_visible", type.equals("sat_vis"), "infrared", type.equals("sat_ir") ? frames : arr(),
					"visible", type.equals("sat_vis") ? frames : arr(), "radar", param.equals("radaric") ? frames : arr(),
					"foudre", type.equals("foudre") ? frames : arr()));
			out.add(l);
		}
		return out;
	}

	private static String tileKey(int n, String param) {
		return "k" + n + param;
	}

	/**
	 * Whether a dated tile's sign is the one its layer's keys give: URL-safe Base64 without padding
	 * of md5("key1 " + param + yyyyMM + " key2 " + ddHH + " key3"), date being yyyyMMddHHmm, or
	 * yyyyMMddHH for the hourly station layers.
	 */
	static boolean tileSigned(String param, String date, String sign) {
		if (date == null || !date.matches("\\d{10}(\\d{2})?"))
			return false;
		String s = tileKey(1, param) + " " + param + date.substring(0, 6) + " " + tileKey(2, param) + " " + date.substring(6, 10)
				+ " " + tileKey(3, param);
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(md5).equals(sign);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The latest run of a zone that is at least 3 hours old, in UTC. */
	private LocalDateTime run(Map<String, Object> zoneData) {
		LocalDateTime ready = LocalDateTime.now(ZoneOffset.UTC).minusHours(3), best = null;
		for (int back = 0; back < 2 && best == null; back++)
			for (Object h : list(zoneData, "runs")) {
				LocalDateTime t = ready.toLocalDate().minusDays(back).atTime(((Number) h).intValue(), 0);
				if (!t.isAfter(ready) && (best == null || t.isAfter(best)))
					best = t;
			}
		return best;
	}

	private Object modeles(Req r) {
		List<Object> out = new ArrayList<>();
		for (Object m : models) {
			List<Object> zones = new ArrayList<>();
			for (Object z : list(m, "zones")) {
				LocalDateTime run = run(asMap(z));
				zones.add(obj("cle", str(z, "cle"), "nom", str(z, "nom"), "couleur", str(z, "couleur"),
						"derniere", fmt(run.plusHours(3)), "pourcent", integer(z, "pourcent", 100),
						"run_courant", String.format("%02d", run.getHour()), "statut", str(z, "statut"), "parametres", list(z, "parametres")));
			}
			out.add(obj("cle", str(m, "cle"), "nom", str(m, "nom"), "type", str(m, "type"), "zones", zones));
		}
		return out;
	}

	private Object modelesCartes(Req r) {
		String zone = r.p("modele", ""), carte = r.p("carte", "");
		for (Object m : models)
			for (Object z : list(m, "zones")) {
				if (!str(z, "cle").equals(zone))
					continue;
				for (Object p : list(z, "parametres"))
					for (Object c : list(p, "cartes"))
						if (str(c, "cle_param").equals(carte)) {
							LocalDateTime run = run(asMap(z));
							List<Object> out = new ArrayList<>();
							for (int ech = 0; ech <= integer(z, "ech_max", 0); ech += integer(z, "pas", 3))
								out.add(obj("date_utc", fmt(run.plusHours(ech)), "ech", ech, "init", fmt(run), "maj", fmt(run.plusHours(3)),
										"previous_run", false, "url", r.base + "/img/modele/" + zone + "/" + carte + "/" + run.format(STAMP) + "/" + ech + "-800x600.png"));
							return out;
						}
			}
		throw new Fail("unknown_map", "no map " + zone + "/" + carte);
	}

	synchronized Map<String, Object> carto(Req r) {
		int w = Math.min(1024, Math.max(64, r.i("s_w", 600) / 2)), h = Math.min(1024, Math.max(64, r.i("s_h", 600) / 3));
		String where = "lat=" + r.d("lat", 0) + "&lon=" + r.d("lon", 0);
		Map<String, Object> out = new LinkedHashMap<>();
		for (String kind : new String[] { "radar", "foudre" }) {
			List<Object> urls = new ArrayList<>(), labels = new ArrayList<>();
			LocalDateTime last = lastFrame(5);
			for (int k = 5; k >= 0; k--) {
				LocalDateTime t = last.minusMinutes(5 * k);
				urls.add(r.base + "/img/carto/" + kind + "/" + t.format(STAMP) + "-" + w + "x" + h + ".png?" + where);
				labels.add(fromUtc(t).format(HM));
			}
			out.put(kind, urls);
			out.put(kind + "_dh", labels);
		}
		return out;
	}

	// ------------------------------------------------------------------ electric

	private Map<String, Object> spot(int id) {
		for (Object s : spots)
			if (integer(s, "id", 0) == id)
				return asMap(s);
		throw new Fail("unknown_point", "no point " + id);
	}

	private String pseudo(Object id) {
		Map<String, Object> a = account(((Number) id).intValue());
		return a == null ? "" : str(a, "pseudo");
	}

	private Object electricCarte(Req r) {
		List<Object> out = new ArrayList<>();
		for (Object s : spots) {
			double lat = num(s, "latitude", 0), lon = num(s, "longitude", 0);
			if (inBox(r, lat, lon))
				out.add(obj("type", "point", "id", integer(s, "id", 0), "name", str(s, "name"), "latitude", lat, "longitude", lon,
						"icon", r.base + "/img/electric/point-32x32.png", "size", arr(32, 32), "anchor", arr(16, 32),
						"pseudo", pseudo(asMap(s).get("id_compte")), "infos", str(s, "infos"), "reseau", integer(s, "reseau", 0),
						"abrite", integer(s, "abrite", 0), "acces", integer(s, "acces", 0), "lumiere", integer(s, "lumiere", 0),
						"sv", integer(s, "sv", 0)));
		}
		for (Map<String, Object> d : devices.values())
			if (Boolean.TRUE.equals(d.get("track")) && d.containsKey("latitude")
					&& inBox(r, num(d, "latitude", 0), num(d, "longitude", 0)))
				out.add(obj("type", "chaser", "id", d.get("id_compte"), "latitude", d.get("latitude"), "longitude", d.get("longitude"),
						"icon", r.base + "/img/electric/chaser-32x32.png", "size", arr(32, 32), "anchor", arr(16, 16)));
		return out;
	}

	private Object electricClosest(Req r) {
		double lat = r.d("latitude", 0), lon = r.d("longitude", 0);
		List<Object> l = new ArrayList<>(spots);
		byDistance(l, lat, lon);
		List<Object> out = new ArrayList<>();
		for (Object s : l)
			out.add(obj("id", integer(s, "id", 0), "dist", (int) Math.round(distance(lat, lon, num(s, "latitude", 0), num(s, "longitude", 0)) / 1000),
					"lieu", str(s, "lieu"), "description", str(s, "infos"), "image", r.base + "/img/electric/" + integer(s, "id", 0) + "-200x150.png"));
		return out;
	}

	private Object electricPoint(Req r) {
		Map<String, Object> s = spot(r.i("id", 0));
		int id = integer(s, "id", 0), w = r.i("thumb_width", 640);
		List<Object> sv = new ArrayList<>(), photos = new ArrayList<>(), comments = new ArrayList<>(), users = new ArrayList<>();
		for (int k = 0; k < integer(s, "sv", 0) * 4; k++)
			sv.add(r.base + "/img/electric/" + id + "/sv" + k + "-" + w + "x" + w / 2 + ".png");
		for (int k = 0; k < integer(s, "photos", 0); k++)
			photos.add(obj("miniature", r.base + "/img/electric/" + id + "/photo" + k + "-160x120.png",
					"url", r.base + "/img/electric/" + id + "/photo" + k + "-" + w + "x" + w * 3 / 4 + ".png"));
		for (Object c : list(s, "commentaires"))
			comments.add(obj("pseudo", pseudo(asMap(c).get("id_compte")), "commentaire", str(c, "commentaire")));
		for (Object u : list(s, "users"))
			users.add(pseudo(u));
		return obj("id", id, "name", str(s, "name"), "latitude", num(s, "latitude", 0), "longitude", num(s, "longitude", 0),
				"icon", r.base + "/img/electric/point-32x32.png", "icon_small", r.base + "/img/electric/point-16x16.png",
				"size", arr(32, 32), "size_small", arr(16, 16), "anchor", arr(16, 32), "anchor_small", arr(8, 16),
				"pseudo", pseudo(s.get("id_compte")), "infos", str(s, "infos"), "reseau", integer(s, "reseau", 0),
				"abrite", integer(s, "abrite", 0), "acces", integer(s, "acces", 0), "lumiere", integer(s, "lumiere", 0),
				"sv", integer(s, "sv", 0), "sv_images", sv, "angles_vue", s.get("angles_vue"), "commentaires", comments,
				"photos", photos, "users", users);
	}

	private Object tracking(Req r) {
		Map<String, Object> a = signedIn(r);
		Map<String, Object> d = device(r);
		d.put("track", r.p("track", "0").startsWith("1"));
		d.put("id_compte", integer(a, "id_compte", 0));
		return obj("track", d.get("track"));
	}

	// ------------------------------------------------------------------ devices: config and push

	private Map<String, Object> device(Req r) {
		String uid = r.uid.isEmpty() ? r.p("deviceuid", "") : r.uid;
		return devices.computeIfAbsent(uid, k -> new LinkedHashMap<>());
	}

	private Object configSet(Req r) {
		try {
			Object fav = asMap(Json.parse(r.p("config", "{}"))).get("stations_favorites");
			if (!(fav instanceof List))
				throw new Fail("bad_config", "no stations_favorites list");
			device(r).put("favorites", fav);
			return obj();
		} catch (RuntimeException e) {
			if (e instanceof Fail)
				throw e;
			throw new Fail("bad_config", "config is not a JSON object");
		}
	}

	private Object pushRegister(Req r) {
		Map<String, Object> d = device(r);
		d.put("registered", true);
		for (String k : new String[] { "appversion", "devicetoken", "devicename", "devicemodel", "deviceversion", "pushbadge", "pushalert", "pushsound", "lang" })
			d.put(k, r.p(k, ""));
		if (account(r.i("id_compte", 0)) != null)
			d.put("id_compte", r.i("id_compte", 0));
		return obj();
	}

	private Object pushSubscribe(Req r) {
		Object params;
		try {
			params = Json.parse(r.p("params", ""));
		} catch (RuntimeException e) {
			throw new Fail("bad_params", "params is not JSON");
		}
		if (!(params instanceof Map))
			throw new Fail("bad_params", "params is not an object");
		Map<String, Object> d = device(r);
		d.put("registered", true);
		d.put("params", params);
		Map<String, Object> units = new LinkedHashMap<>();
		for (String[] u : UNITS)
			units.put(u[1], r.p(u[1], ""));
		d.put("units", units);
		if (account(r.i("id_compte", 0)) != null)
			d.put("id_compte", r.i("id_compte", 0));
		return obj();
	}

	private Object pushTrack(Req r) {
		Map<String, Object> d = device(r);
		d.put("latitude", r.d("latitude", 0));
		d.put("longitude", r.d("longitude", 0));
		return obj();
	}

	/** The stored subscription with "error"; vigilance.geoloc is sent as a boolean (the notifications screen reads getBoolean). */
	private Object pushView(Req r) {
		Map<String, Object> d = device(r);
		if (!Boolean.TRUE.equals(d.get("registered")))
			return obj("error", "not_registered");
		Map<String, Object> p = map(d, "params");
		Map<String, Object> out = p != null ? asMap(Json.parse(Json.write(p))) : obj("bs", obj("value", 0),
				"vigilance", obj("geoloc", 0, "value", 0, "dpts", arr()), "messages", obj("value", 0), "radarFoudreVilles", arr(),
				"prevision", arr(), "observation", arr(), "radar", obj("value", 0, "radius", 20, "rate", "0"),
				"foudre", obj("value", 0, "radius", 20, "min_minutes", 30));
		Map<String, Object> v = map(out, "vigilance");
		if (v != null) {
			Object g = v.get("geoloc");
			v.put("geoloc", Boolean.TRUE.equals(g) || g instanceof Number && ((Number) g).intValue() != 0 || "1".equals(g) || "true".equals(g));
		}
		out.put("error", "");
		return out;
	}

	/** Key of each notification to its id (push/list, push/get and the push payloads carry it). */
	private final Map<String, Integer> notifIds = new HashMap<>();

	private int notifId(String key) {
		return notifIds.computeIfAbsent(key, k -> notifIds.size() + 1);
	}

	/**
	 * Notifications for the device's subscription, computed from the served data: its observation alerts
	 * (one "station" notification), its forecast alerts (one "prev" notification), the bulletin (bs.value) and
	 * the departments in vigilance (vigilance.value 2 all, 3 listed, and with vigilance.geoloc the one of
	 * the device's position). Station and forecast ones keep their lines
	 * under "lines" (push/get sends them as "notification").
	 */
	private List<Object> notifs(Req r) {
		Map<String, Object> d = device(r), p = map(d, "params");
		List<Object> out = new ArrayList<>();
		if (p == null)
			return out;
		@SuppressWarnings("unchecked")
		Set<String> read = (Set<String>) d.computeIfAbsent("read", k -> new LinkedHashSet<String>());
		Map<String, Object> units = map(d, "units") != null ? map(d, "units") : obj();
		long hour = now().withMinute(0).withSecond(0).atZone(zone).toEpochSecond();
		for (String type : new String[] { "station", "prev" }) {
			List<Object> lines = new ArrayList<>();
			List<String> names = new ArrayList<>();
			for (Object sub : list(p, type.equals("station") ? "observation" : "prevision")) {
				Map<String, Object> line = type.equals("station") ? stationAlert(sub, units) : forecastAlert(sub, units);
				if (line != null) {
					lines.add(line);
					names.add(str(line, type.equals("station") ? "staname" : "name"));
				}
			}
			if (!lines.isEmpty())
				out.add(obj("timestamp", hour, "type_notif", type, "type", type,
						"titre", (type.equals("station") ? "Alerte observations : " : "Alerte prévisions : ") + String.join(", ", names),
						"image", r.base + "/img/notif/" + type + ".png", "read", read.contains(type), "idmp", "",
						"id", String.valueOf(notifId(type)), "idbs", "", "idelm", "", "lines", lines));
		}
		if (map(p, "bs") != null && integer(map(p, "bs"), "value", 0) > 0) {
			String key = "bs-" + integer(bulletin, "id", 0);
			out.add(obj("timestamp", LocalDateTime.parse(str(bulletin, "dh_mise_a_jour"), DT).atZone(zone).toEpochSecond(),
					"type_notif", "bs", "type", "bs", "titre", str(bulletin, "titre"), "image", r.base + "/img/notif/bs.png",
					"read", read.contains(key), "idmp", "", "id", String.valueOf(notifId(key)),
					"idbs", String.valueOf(integer(bulletin, "id", 0)), "idelm", ""));
		}
		Map<String, Object> v = map(p, "vigilance");
		int level = v == null ? 0 : integer(v, "value", 0);
		List<String> dpts = new ArrayList<>();
		for (Object x : v == null || level != 3 ? arr() : list(v, "dpts"))
			dpts.add(x.toString());
		// vigilance.geoloc: the department of the city nearest to the position the device sent (push/track)
		if (v != null && (Boolean.TRUE.equals(v.get("geoloc")) || integer(v, "geoloc", 0) != 0) && d.containsKey("latitude"))
			dpts.add(str(nearestCity(num(d, "latitude", 0), num(d, "longitude", 0)), "dept"));
		for (Object det : list(vigilance, "details")) {
			String key = "vigi-" + str(det, "numero_dpt");
			if (integer(det, "couleur_dpt", 0) >= 2 && (level == 2 || dpts.contains(str(det, "numero_dpt"))))
				out.add(obj("timestamp", LocalDate.now(zone).atStartOfDay(zone).toEpochSecond(), "type_notif", "vigi", "type", "vigi",
						"titre", (integer(det, "couleur_dpt", 0) == 3 ? "Vigilance rouge : " : "Vigilance orange : ") + str(det, "nom_dpt"),
						"image", r.base + "/img/notif/vigi" + integer(det, "couleur_dpt", 0) + ".png", "read", read.contains(key),
						"idmp", "", "id", String.valueOf(notifId(key)), "idbs", "", "idelm", str(det, "numero_dpt")));
		}
		return out;
	}

	/** The notifications without their lines (push/list). */
	private List<Object> notifList(Req r) {
		List<Object> out = new ArrayList<>();
		for (Object n : notifs(r)) {
			asMap(n).remove("lines");
			out.add(n);
		}
		return out;
	}

	/** One notification, marked read, with the lines of a station or forecast alert as "notification". */
	@SuppressWarnings("unchecked")
	private Object pushGet(Req r) {
		for (Object n : notifs(r))
			if (str(n, "id").equals(r.p("id"))) {
				for (Map.Entry<String, Integer> e : notifIds.entrySet())
					if (String.valueOf(e.getValue()).equals(r.p("id")))
						((Set<String>) device(r).get("read")).add(e.getKey());
				Map<String, Object> out = asMap(n);
				out.put("read", true);
				if (out.containsKey("lines"))
					out.put("notification", out.remove("lines"));
				return out;
			}
		throw new Fail("unknown_notif", "no notification " + r.p("id"));
	}

	/** A value given in the units the device subscribed with, in metric (humidity and pressure as given). */
	private static double metric(String kind, double v, Map<String, Object> units) {
		String[] row = null;
		for (String[] u : UNITS)
			if (u[0].equals(kind) && (row == null || u[2].equals(units.get(u[1]))))
				row = u;
		return row == null ? v : v * Double.parseDouble(row[3]) + Double.parseDouble(row[4]);
	}

	private static boolean passed(double value, Object sub, String kind, Map<String, Object> units) {
		double seuil = metric(kind, num(sub, "seuil", 0), units);
		return "inf".equals(str(sub, "type")) ? value < seuil : value > seuil;
	}

	/** Observation alert codes of the weather codes (index = code). */
	private static final String[] OBS_ALERTS = { "", "", "", "", "", "orage", "neige", "brouillard", "pluieverglacante" };

	/** The station's line when its weather now is one of the subscribed alert types or a threshold is passed now; else null. */
	private Map<String, Object> stationAlert(Object sub, Map<String, Object> units) {
		Map<String, Object> st;
		try {
			st = station(String.valueOf(str(sub, "stationid")));
		} catch (Fail f) {
			return null;
		}
		LocalDateTime now = now();
		Map<String, Double> v = new HashMap<>(reading(st, now));
		double rain = 0;
		for (int k = 0; k < 24; k++)
			rain += reading(st, now.minusHours(k)).get("pluie_1h");
		v.put("pluie_24h", rain);
		v.put("rafales", v.get("vent_rafales"));
		List<Object> alerts = new ArrayList<>(), seuils = new ArrayList<>();
		String seen = OBS_ALERTS[Math.min(OBS_ALERTS.length - 1, v.get("temps").intValue())];
		for (Object a : list(sub, "alerts"))
			if (a.toString().equals(seen))
				alerts.add(seen);
		for (Object s : list(sub, "seuils")) {
			String cle = String.valueOf(str(s, "cle"));
			String kind = cle.startsWith("pluie") ? "prec" : cle.equals("rafales") || cle.equals("vent_moyen") ? "wind" : cle;
			if (v.containsKey(cle) && passed(v.get(cle), s, kind, units))
				seuils.add(cle);
		}
		if (alerts.isEmpty() && seuils.isEmpty())
			return null;
		return obj("isStation", true, "station", str(st, "id"), "staname", str(st, "libelle"), "alerts", alerts, "seuils", seuils);
	}

	/**
	 * The city's line when its forecast days bring a subscribed alert (neige: snow code, pluie: a rain code,
	 * gel: minimum below 0) or pass a threshold on enough successive days (successive is in hours); else null.
	 */
	private Map<String, Object> forecastAlert(Object sub, Map<String, Object> units) {
		Map<String, Object> c = city(integer(sub, "ville", 0));
		if (c == null)
			return null;
		List<Object> days = forecastDays(c), alerts = new ArrayList<>(), seuils = new ArrayList<>();
		for (Object a : list(sub, "alerts"))
			for (Object day : days) {
				List<Object> d = asList(day);
				boolean snow = at(d, 5) == 6 || at(d, 6) == 6, rain = code(at(d, 5)).containsKey("pluie") || code(at(d, 6)).containsKey("pluie");
				if (a.equals("neige") && snow || a.equals("pluie") && rain || a.equals("gel") && at(d, 0) < 0) {
					alerts.add(a);
					break;
				}
			}
		for (Object s : list(sub, "seuils")) {
			String cle = String.valueOf(str(s, "cle"));
			boolean sup = !"inf".equals(str(s, "type"));
			String kind = cle.startsWith("temperature") ? "temperature" : cle.startsWith("pluie") ? "prec" : cle.startsWith("rafale") ? "wind" : cle;
			int need = Math.max(1, (integer(s, "successive", 0) + 23) / 24), run = 0;
			for (Object day : days) {
				List<Object> d = asList(day);
				double mini = at(d, 0), maxi = at(d, 1), pluie = at(d, 2), vent = at(d, 3);
				int rainy = (code(at(d, 5)).containsKey("pluie") ? 4 : 0) + (code(at(d, 6)).containsKey("pluie") ? 4 : 0);
				double value = cle.equals("temperature_inst") ? (sup ? maxi : mini) : cle.equals("pluie_24h") ? pluie
						: cle.equals("pluie_3h") ? pluie / (rainy == 0 ? 8 : rainy) : cle.equals("rafale_24h") ? vent
						: cle.equals("humidite_inst") ? (sup ? 95 : 55) : 1018 - pluie * 0.8 - vent * 0.1;
				run = passed(value, s, kind, units) ? run + 1 : 0;
				if (run >= need) {
					seuils.add(cle);
					break;
				}
			}
		}
		if (alerts.isEmpty() && seuils.isEmpty())
			return null;
		return obj("isStation", false, "geoid", integer(c, "geoid", 0), "name", str(c, "name"), "alerts", alerts, "seuils", seuils);
	}
}
