package fr.caldarix.tableview;

/**
 * One cell of the station table: the value shown, its background color and the parameter it
 * belongs to (e.g. "picto", "vent_direction"), which tells the adapter how to draw it.
 */
public class Cell {

	private int color;
	private String value;
	private String type;

	public Cell(int color, String value, String type) {
		this.color = color;
		this.value = value;
		this.type = type;
	}

	public int getColor() {
		return color;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

}
