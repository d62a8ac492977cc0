package fr.caldarix.tableview;

/**
 * Column header of the station table: the hour line and a second line (the date), which may be
 * empty.
 */
public class ColumnHeader {

	private String dateValue1;
	private String dateValue2;

	public ColumnHeader(String dateValue1, String dateValue2) {
		this.dateValue1 = dateValue1;
		this.dateValue2 = dateValue2;
	}

	public String getDateValue1() {
		return dateValue1;
	}

	public String getDateValue2() {
		return dateValue2;
	}

}
