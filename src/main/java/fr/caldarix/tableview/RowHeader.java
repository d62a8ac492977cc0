package fr.caldarix.tableview;

/**
 * Row header of the station table: the label of the parameter shown on that row.
 */
public class RowHeader {

	private String param;

	public RowHeader(String param) {
		this.param = param;
	}

	public String getParam() {
		return param;
	}

}
