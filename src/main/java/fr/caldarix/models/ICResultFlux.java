package fr.caldarix.models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a call to a web service: the "API" block (status, errorcode, errormsg) and the "DATA"
 * block, kept as a JSON object or a JSON array depending on the service. The other fields keep
 * the raw exchange for logging.
 */
public class ICResultFlux {

	private String status;
	private String errorCode;
	private String errorMsg;
	private JSONObject data;
	private JSONArray dataArray;
	private String retour;
	private String retourText;
	private String retour2Text;
	private String urlText;
	private String logUrl;
	private int statutCode;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public JSONArray getDataArray() {
		return dataArray;
	}

	public void setDataArray(JSONArray dataArray) {
		this.dataArray = dataArray;
	}

	public String getRetour() {
		return retour;
	}

	public void setRetour(String retour) {
		this.retour = retour;
	}

	public String getRetourText() {
		return retourText;
	}

	public void setRetourText(String retourText) {
		this.retourText = retourText;
	}

	public String getRetour2Text() {
		return retour2Text;
	}

	public void setRetour2Text(String retour2Text) {
		this.retour2Text = retour2Text;
	}

	public String getUrlText() {
		return urlText;
	}

	public void setUrlText(String urlText) {
		this.urlText = urlText;
	}

	public String getLogUrl() {
		return logUrl;
	}

	public void setLogUrl(String logUrl) {
		this.logUrl = logUrl;
	}

	public int getStatutCode() {
		return statutCode;
	}

	public void setStatutCode(int statutCode) {
		this.statutCode = statutCode;
	}

}
