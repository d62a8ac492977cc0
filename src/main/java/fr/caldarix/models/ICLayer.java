/*
 * Describes one layer through plain fields: type, param and name strings, three keys, flags, its
 * last frame's date split into five ints, archive and future values with step minutes, a zoom
 * range, tile strings and two lists of ICLayerStaticImage. Only getLocHHMM derives anything,
 * rebuilding the last frame's instant from the five ints and formatting its time of day in the
 * device's zone. Everything else is stored and returned as given, lists by reference.
 */
package fr.caldarix.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ICLayer {

	private String type;
	private String param;
	private String name;
	private String legend;
	private String key1;
	private String key2;
	private String key3;
	private boolean markers;
	private boolean overlay;
	private String useOverlay;
	private boolean hasVisible;
	private boolean selected;
	/**
	 * The five date fields are set one by one with no check, so a partly set date still reaches
	 * getLocHHMM, which tests only lastYear.
	 */
	private int lastYear;
	private int lastMonth;
	private int lastDay;
	private int lastHour;
	private int lastMinute;
	private int archiveAvailable;
	private int archiveStepMinutes;
	private int futureAvalaible;
	private int futureStepMinutes;
	/**
	 * zoomMax and zoomMin are stored independently; nothing here keeps zoomMin at or below
	 * zoomMax.
	 */
	private int zoomMax;
	private int zoomMin;
	private String tiles;
	private String tilesDate;
	/**
	 * Both image lists start empty and are returned by reference, so a caller that adds frames
	 * changes this layer directly.
	 */
	private ArrayList<ICLayerStaticImage> arrayOfInfrared = new ArrayList<ICLayerStaticImage>();
	private ArrayList<ICLayerStaticImage> arrayOfVisible = new ArrayList<ICLayerStaticImage>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLegend() {
		return legend;
	}

	public void setLegend(String legend) {
		this.legend = legend;
	}

	public String getKey1() {
		return key1;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}

	public String getKey2() {
		return key2;
	}

	public void setKey2(String key2) {
		this.key2 = key2;
	}

	public String getKey3() {
		return key3;
	}

	public void setKey3(String key3) {
		this.key3 = key3;
	}

	public boolean isMarkers() {
		return markers;
	}

	public void setMarkers(boolean markers) {
		this.markers = markers;
	}

	public boolean isOverlay() {
		return overlay;
	}

	public void setOverlay(boolean overlay) {
		this.overlay = overlay;
	}

	public String getUseOverlay() {
		return useOverlay;
	}

	public void setUseOverlay(String useOverlay) {
		this.useOverlay = useOverlay;
	}

	public boolean isHasVisible() {
		return hasVisible;
	}

	public void setHasVisible(boolean hasVisible) {
		this.hasVisible = hasVisible;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getLastYear() {
		return lastYear;
	}

	public void setLastYear(int lastYear) {
		this.lastYear = lastYear;
	}

	public int getLastMonth() {
		return lastMonth;
	}

	public void setLastMonth(int lastMonth) {
		this.lastMonth = lastMonth;
	}

	public int getLastDay() {
		return lastDay;
	}

	public void setLastDay(int lastDay) {
		this.lastDay = lastDay;
	}

	public int getLastHour() {
		return lastHour;
	}

	public void setLastHour(int lastHour) {
		this.lastHour = lastHour;
	}

	public int getLastMinute() {
		return lastMinute;
	}

	public void setLastMinute(int lastMinute) {
		this.lastMinute = lastMinute;
	}

	public int getArchiveAvailable() {
		return archiveAvailable;
	}

	public void setArchiveAvailable(int archiveAvailable) {
		this.archiveAvailable = archiveAvailable;
	}

	public int getArchiveStepMinutes() {
		return archiveStepMinutes;
	}

	public void setArchiveStepMinutes(int archiveStepMinutes) {
		this.archiveStepMinutes = archiveStepMinutes;
	}

	public int getFutureAvalaible() {
		return futureAvalaible;
	}

	public void setFutureAvalaible(int futureAvalaible) {
		this.futureAvalaible = futureAvalaible;
	}

	public int getFutureStepMinutes() {
		return futureStepMinutes;
	}

	public void setFutureStepMinutes(int futureStepMinutes) {
		this.futureStepMinutes = futureStepMinutes;
	}

	public int getZoomMax() {
		return zoomMax;
	}

	public void setZoomMax(int zoomMax) {
		this.zoomMax = zoomMax;
	}

	public int getZoomMin() {
		return zoomMin;
	}

	public void setZoomMin(int zoomMin) {
		this.zoomMin = zoomMin;
	}

	public String getTiles() {
		return tiles;
	}

	public void setTiles(String tiles) {
		this.tiles = tiles;
	}

	public String getTilesDate() {
		return tilesDate;
	}

	public void setTilesDate(String tilesDate) {
		this.tilesDate = tilesDate;
	}

	public ArrayList<ICLayerStaticImage> getArrayOfInfrared() {
		return arrayOfInfrared;
	}

	public void setArrayOfInfrared(ArrayList<ICLayerStaticImage> arrayOfInfrared) {
		this.arrayOfInfrared = arrayOfInfrared;
	}

	public ArrayList<ICLayerStaticImage> getArrayOfVisible() {
		return arrayOfVisible;
	}

	public void setArrayOfVisible(ArrayList<ICLayerStaticImage> arrayOfVisible) {
		this.arrayOfVisible = arrayOfVisible;
	}

	/**
	 * Hour and minute of the last frame in the device time zone, as "HH:mm". The last* fields
	 * hold the frame's UTC date (month 1 to 12). Empty when no date was given (year 0).
	 */
	public String getLocHHMM() {
		if (lastYear == 0) {
			return "";
		}
		// Building in the UTC zone makes the five fields name a UTC instant whatever the device
		// zone is.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// getInstance fills in the current time; clear drops it, so the seconds and milliseconds
		// left untouched by set are zero instead of those of now.
		calendar.clear();
		// Calendar months run from 0, so lastMonth 1 to 12 becomes 0 to 11. The calendar is
		// lenient by default, so out-of-range values roll over: lastMonth 0 gives month -1,
		// December of the year before, and lastHour 24 moves to 00:00 of the next day.
		calendar.set(lastYear, lastMonth - 1, lastDay, lastHour, lastMinute);
		// Locale.US keeps the digits ASCII whatever the device language.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		// The formatter shows that instant in the device zone: lastHour 14 and lastMinute 5 give
		// "16:05" on a device two hours ahead of UTC, and "14:05" on one set to UTC.
		format.setTimeZone(TimeZone.getDefault());
		return format.format(calendar.getTime());
	}

}
