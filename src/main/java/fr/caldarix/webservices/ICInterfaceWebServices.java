/*
 * Downloads several kinds of weather-site content through the sibling web-service classes and
 * turns the JSON replies into model objects, which are then saved through DAO classes and
 * preferences or placed in the static fields of ICDataCache. Each nested task keeps its inputs and
 * the fetched ICResultFlux in public fields. doInBackground only performs the fetch, and
 * onPostExecute parses the result only when it is non-null, its status equals "OK" and its data
 * object or array is present. The static download methods at the bottom create a fresh task, fill
 * its fields and call startTask, so the fields must be set before the start. The geolocation task
 * stores ICDataCache.villeGeoloc and then launches the forecast task, which reads that field; the
 * home-screen task ends by calling refreshAccueil on the main activity.
 */
package fr.caldarix.webservices;

import android.content.Context;

import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICAccueilBs;
import fr.caldarix.models.ICAccueilLive;
import fr.caldarix.models.ICAccueilLiveParam;
import fr.caldarix.models.ICAccueilLivePicto;
import fr.caldarix.models.ICAccueilObs;
import fr.caldarix.models.ICAccueilParam;
import fr.caldarix.models.ICAccueilPrev;
import fr.caldarix.models.ICAccueilPrevDetail;
import fr.caldarix.models.ICAccueilVigi;
import fr.caldarix.models.ICAccueilVigiPicto;
import fr.caldarix.models.ICBS;
import fr.caldarix.models.ICLayer;
import fr.caldarix.models.ICLayerStaticImage;
import fr.caldarix.models.ICModele;
import fr.caldarix.models.ICModeleCarte;
import fr.caldarix.models.ICModeleParametre;
import fr.caldarix.models.ICModeleZone;
import fr.caldarix.models.ICPA;
import fr.caldarix.models.ICPAPrevision;
import fr.caldarix.models.ICPAPrevisionDetail;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVN;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.sqlite.ICActuDAO;
import fr.caldarix.sqlite.ICLayersDAO;
import fr.caldarix.sqlite.ICModelesDAO;
import fr.caldarix.sqlite.ICPLDAO;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICDataCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static nested task classes and static launcher methods, so it is never instantiated.
 * Every task follows the same contract: inputs go into public fields before startTask,
 * doInBackground fills one or two ICResultFlux fields, and onPostExecute reads those same fields
 * to parse and store. Parsing reads each JSON key in its own try block, so a missing or mistyped
 * key replaces only that one value with a default ("", 0, false or -99999) and the rest of the
 * object is still read.
 */
public class ICInterfaceWebServices {
	
	/**
	 * Tache asynchrone de téléchargement des actus
	 */
	public static class DownloadDatasActu extends ICAsyncTask {
		
		/**
		 * Written by doInBackground and read by onPostExecute; it stays null until the fetch
		 * returns, and a null value makes onPostExecute do nothing.
		 */
		public ICResultFlux resultFlux;
		
		/**
		 * Passed unchanged to ICActuWebServices.getActusforPage as its cache flag;
		 * downloadDatasActu sets it from its own argument.
		 */
		public boolean noCache;
		
		/**
		 * Needed by both the web-service call and ICActuDAO.saveActus; it must be assigned before
		 * startTask, because doInBackground reads it straight away.
		 */
		public Context context;
		
		/**
		 * Fetches a single request with the arguments 0 and 50 and stores the reply for
		 * onPostExecute; this task asks for nothing beyond that one request.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// Téléchargement des actus pour la première page
			resultFlux = ICActuWebServices.getActusforPage(0, 50, noCache, context);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Each condition guards the next call: a null result, a null status, any status other
			// than the exact, case-sensitive string "OK", or a missing data array all leave the
			// cached news untouched, so a failed fetch never erases what ICActuDAO already holds.
			if( resultFlux != null ) {
				if( resultFlux.getStatus() != null ) {
					if( resultFlux.getStatus().equals("OK") ) {
						if( resultFlux.getDataArray() != null ) {
							// Sauvegarde en cache de ces actus
							ICActuDAO.saveActus(resultFlux.getDataArray(), context);
						}
					}
				}
			}
		}
	}
	/**
	 * Tache asynchrone de téléchargement des données de Prévisions Longues
	 */
	public static class DownloadDatasPL extends ICAsyncTask {
		
		/**
		 * Filled by doInBackground with the reply of ICPLWebServices.getPLforPage and left null if
		 * that call returns null.
		 */
		public ICResultFlux resultFlux;
		
		public Context context;
		
		/**
		 * Requests the first page with the arguments 0 and 60; unlike the news task there is no
		 * cache flag to forward.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// Téléchargement des données de PL pour la première page
			resultFlux = ICPLWebServices.getPLforPage(0, 60, context);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The saved data changes only when the status is exactly "OK" and a data array came
			// back; otherwise the earlier PL data stays in place.
			if( resultFlux != null ) {
				if( resultFlux.getStatus() != null ) {
					if( resultFlux.getStatus().equals("OK") ) {
						if( resultFlux.getDataArray() != null ) {
							// Sauvegarde en cache de ces données
							ICPLDAO.savePL(resultFlux.getDataArray(), context);
						}
					}
				}
			}
		}
	}
	/**
	 * Tache asynchrone de téléchargement des données Bulletin Spécial et Vigilance Nivologique
	 */
	public static class DownloadDatasBSVN extends ICAsyncTask {
		
		/**
		 * Reply of the special-bulletin service; handled in onPostExecute independently of
		 * resultFluxVN.
		 */
		public ICResultFlux resultFluxBS;
		/**
		 * Reply of the snow-vigilance service; a failure here does not stop the bulletin from
		 * being stored, and the reverse holds too.
		 */
		public ICResultFlux resultFluxVN;
		
		public Context context;
		
		/**
		 * Runs the two fetches one after the other inside the same task, so onPostExecute sees
		 * both replies together, even when one of them is null.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// Téléchargement du bulletin speciale
			resultFluxBS = ICBSWebservices.getBS(context);
			
			// Téléchargement de la Vigilance Nivologique
			resultFluxVN = ICVNWebServices.getVN(context);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The bulletin and the vigilance blocks are independent: if only the bulletin reply is
			// valid, ICDataCache.bs is replaced and ICDataCache.vn keeps its previous value.
			if( resultFluxBS != null ) {
				if( resultFluxBS.getStatus() != null ) {
					if( resultFluxBS.getStatus().equals("OK") ) {
						if( resultFluxBS.getData() != null ) {
							// Stockage du Bulletin Spécial
							ICDataCache.bs = new ICBS(resultFluxBS.getData());
						}
					}
				}
			}
			// Mirrors the bulletin block; ICDataCache.vn is replaced with a new ICVN built from
			// the data object only on an "OK" reply carrying data.
			if( resultFluxVN != null ) {
				if( resultFluxVN.getStatus() != null ) {
					if( resultFluxVN.getStatus().equals("OK") ) {
						if( resultFluxVN.getData() != null ) {
							// Stockage de la Vigilance Nivologique
							ICDataCache.vn = new ICVN(resultFluxVN.getData());
						}
					}
				}
			}
		}
	}
	/**
	 * Téléchargement de prévisions de la ville géolocalisée
	 */
	public static class DownloadDatasPA extends ICAsyncTask {
		
		/**
		 * Stays null when no city is cached or its geoid is not positive, since doInBackground
		 * then skips the request and onPostExecute does nothing.
		 */
		public ICResultFlux resultFlux;
		
		public Context context;
		
		/**
		 * Reads ICDataCache.villeGeoloc when the task runs, not when it is created, so the
		 * geolocation task must have stored the city first; downloadDatasPA is launched from that
		 * task's onPostExecute for this reason.
		 */
		@Override
		protected Void doInBackground(Void... vars) {
			// Both guards must pass before any request is made; a city whose geoid is 0 or below,
			// such as a ville stored after an empty geolocation reply, never reaches the forecast
			// service.
			if( ICDataCache.villeGeoloc != null ) {
				// Téléchargement des prévisions pour la ville où l'on se trouve.
				if( ICDataCache.villeGeoloc.getGeoid() > 0 ) {
					// Sends the geoid and the country code of the cached city; the reply has a
					// data object whose keys the parsing below reads.
					resultFlux = ICPAWebServices.getPrevisionsGeo(ICDataCache.villeGeoloc.getGeoid(), ICDataCache.villeGeoloc.getCountryCode(), context);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void paramResult) {
			
			// Builds a complete ICPA first and assigns it to ICDataCache.pa only at the end, so
			// the cache is replaced in one step and never holds a half-parsed forecast; any guard
			// failing here keeps the previous ICDataCache.pa.
			if(resultFlux != null) {
				if(resultFlux.getStatus() != null) {
					if(resultFlux.getStatus().equals("OK")) {
						if(resultFlux.getData() != null) {
							// The four header fields below each sit in their own try, and on a
							// missing key the setter is simply not called, so the field keeps
							// whatever default ICPA gives it rather than an explicit "".
							ICPA result = new ICPA();
							try {
								result.setDateMiseAJour(resultFlux.getData().getString("mise_a_jour"));
							} catch (JSONException e) {
								// TODO: handle exception
							}
							try {
								result.setRegion(resultFlux.getData().getString("region"));
							} catch (JSONException e) {
								// TODO: handle exception
							}
							try {
								result.setHasText(resultFlux.getData().getBoolean("has_text"));
							} catch (JSONException e) {
								// TODO: handle exception
							}
							try {
								result.setText(resultFlux.getData().getString("text"));
							} catch (JSONException e) {
								// TODO: handle exception
							}
							// Without a "prevision" array the ICPA is still stored, with its
							// header fields and an empty list of days.
							JSONArray arrayOfValues = null;
							try {
								arrayOfValues = resultFlux.getData().getJSONArray("prevision");
							} catch (JSONException e) {
								// TODO: handle exception
							}
							if(arrayOfValues != null) {
								JSONObject obj;
								ICPAPrevision prevision;
								// Marks only the first array entry, whether or not that entry is
								// kept by the details check further down, and the flag is cleared
								// after one use so later days are never marked.
								boolean firstDay = true;
								for(int i = 0; i < arrayOfValues.length(); i++) {
									obj = null;
									try {
										// Each array element is cast to JSONObject; the per-key
										// reads below then fill a fresh ICPAPrevision for this
										// day.
										obj = (JSONObject) arrayOfValues.get(i);
									} catch (JSONException e) {
										// TODO: handle exception
									}
									prevision = new ICPAPrevision();
									
									// Runs on the first pass only; for example with three days,
									// index 0 gets setFirstDay(true) and indices 1 and 2 leave the
									// flag untouched.
									if(firstDay == true) {
										prevision.setFirstDay(true);
										firstDay = false;
									}
									
									// Day-level keys fall back to "" for strings and 0 for
									// numbers, so a day with a missing field is still built and
									// shown rather than skipped.
									try {
										prevision.setDayFR(obj.getString("day_FR"));
									} catch (JSONException e) {
										// TODO: handle exception
										prevision.setDayFR("");
									}
									try {
										prevision.setDay(obj.getString("day"));
									} catch (JSONException e) {
										// TODO: handle exception
										prevision.setDay("");
									}
									try {
										prevision.setSaint(obj.getString("saint"));
									} catch (JSONException e) {
										// TODO: handle exception
										prevision.setSaint("");
									}
									try {
										prevision.setLeverSoleil(obj.getString("lever_soleil"));
									} catch (JSONException e) {
										// TODO: handle exception
										prevision.setLeverSoleil("");
									}
									try {
										prevision.setCoucherSoleil(obj.getString("coucher_soleil"));
									} catch (JSONException e) {
										// TODO: handle exception
										prevision.setCoucherSoleil("");
									}
									try {
										prevision.setVentMaxCouleur(obj.getString("vent_max_couleur"));
									} catch (JSONException e) {
										// TODO: handle exception
										prevision.setVentMaxCouleur("");
									}
									
									// The temperature values live in a nested "temperature"
									// object; if that object is absent, none of the four
									// temperature setters is called at all, unlike a missing key
									// inside it, which gets an explicit 0 or "".
									JSONObject subObj = null;
									try {
										subObj = obj.getJSONObject("temperature");
									} catch (JSONException e) {
										// TODO: handle exception
									}
									if(subObj != null) {
										try {
											prevision.setTemperatureMini(subObj.getDouble("mini"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setTemperatureMini(0);
										}
										try {
											prevision.setTemperatureMaxi(subObj.getDouble("maxi"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setTemperatureMaxi(0);
										}
										try {
											prevision.setTemperatureMiniCouleur(subObj.getString("mini_couleur"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setTemperatureMiniCouleur("");
										}
										try {
											prevision.setTemperatureMaxiCouleur(subObj.getString("maxi_couleur"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setTemperatureMaxiCouleur("");
										}
									}
									// Rain total, its colour and the maximum wind sit directly on
									// the day object, not in a nested one, so they are read from
									// obj.
									try {
										prevision.setCumulPluie(obj.getDouble("cumul_pluie"));
									} catch (JSONException e) {
										// TODO: handle exception
										prevision.setCumulPluie(0);
									}
									try {
										prevision.setCumulPluieCouleur(obj.getString("cumul_pluie_couleur"));
									} catch (JSONException e) {
										// TODO: handle exception
										prevision.setCumulPluieCouleur("");
									}
									try {
										prevision.setVentMax(obj.getInt("vent_max"));
									} catch (JSONException e) {
										// TODO: handle exception
										prevision.setVentMax(0);
									}
									
									// Resetting subObj before each nested read is needed because
									// the variable is reused: without it, a missing "matin" object
									// would leave the previous "temperature" object in subObj and
									// the morning fields would be read from it.
									subObj = null;
									try {
										subObj = obj.getJSONObject("matin");
									} catch (JSONException e) {
										// TODO: handle exception
									}
									// The morning block fills code, text, image name and image
									// URL; like the other nested objects, a missing "matin" object
									// leaves all four untouched.
									if(subObj != null) {
										try {
											prevision.setCodeMatin(subObj.getInt("code"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setCodeMatin(0);
										}
										try {
											prevision.setTexteMatin(subObj.getString("texte"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setTexteMatin("");
										}
										try {
											prevision.setImageMatin(subObj.getString("image"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setImageMatin("");
										}
										try {
											prevision.setImageUrlMatin(subObj.getString("image_url"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setImageUrlMatin("");
										}
									}
									// Same reset reason as for "matin": subObj still points at the
									// morning object until it is cleared.
									subObj = null;
									try {
										subObj = obj.getJSONObject("apres_midi");
									} catch (JSONException e) {
										// TODO: handle exception
									}
									// Same four fields as the morning block, stored in the
									// afternoon setters.
									if(subObj != null) {
										try {
											prevision.setCodeApresMidi(subObj.getInt("code"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setCodeApresMidi(0);
										}
										try {
											prevision.setTexteApresMidi(subObj.getString("texte"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setTexteApresMidi("");
										}
										try {
											prevision.setImageApresMidi(subObj.getString("image"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setImageApresMidi("");
										}
										try {
											prevision.setImageUrlApresMidi(subObj.getString("image_url"));
										} catch (JSONException e) {
											// TODO: handle exception
											prevision.setImageUrlApresMidi("");
										}
									}
									
									// The "details" array holds the sub-daily entries of this day;
									// its length decides below whether the day is kept at all.
									JSONArray subArray = null;
									try {
										subArray = obj.getJSONArray("details");
									} catch (JSONException e) {
										// TODO: handle exception
									}
									// With no "details" array the day ends up with an empty
									// details list and is dropped by the size check below.
									if(subArray != null) {
										JSONObject subObj2 = null;
										ICPAPrevisionDetail detail;
										for(int j = 0; j < subArray.length(); j++) {
											subObj2 = null;
											try {
												subObj2 = (JSONObject) subArray.get(j);
											} catch (JSONException e) {
												// TODO: handle exception
											}
											// Each detail object becomes one ICPAPrevisionDetail;
											// numeric keys default to 0, colour and picture keys
											// to "", and "neige" to false.
											detail = new ICPAPrevisionDetail();
											
											try {
												detail.setHeure(subObj2.getInt("heure"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setHeure(0);
											}
											try {
												detail.setTemperature(subObj2.getDouble("temperature"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setTemperature(0);
											}
											try {
												detail.setTemperatureCouleur(subObj2.getString("temperature_couleur"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setTemperatureCouleur("");
											}
											try {
												detail.setHumidite(subObj2.getDouble("humidite"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setHumidite(0);
											}
											try {
												detail.setHumiditeCouleur(subObj2.getString("humidite_couleur"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setHumiditeCouleur("");
											}
											try {
												detail.setPluie3h(subObj2.getDouble("pluie_3h"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setPluie3h(0);
											}
											try {
												detail.setPluie3hCouleur(subObj2.getString("pluie_3h_couleur"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setPluie3hCouleur("");
											}
											try {
												detail.setPluieConv3h(subObj2.getDouble("pluie_conv_3h"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setPluieConv3h(0);
											}
											try {
												detail.setVentMoy(subObj2.getDouble("vent_moy"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setVentMoy(0);
											}
											try {
												detail.setVentMoyCouleur(subObj2.getString("vent_moy_couleur"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setVentMoyCouleur("");
											}
											try {
												detail.setRafales(subObj2.getDouble("rafales"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setRafales(0);
											}
											try {
												detail.setRafalesCouleur(subObj2.getString("rafales_couleur"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setRafalesCouleur("");
											}
											try {
												detail.setPression(subObj2.getDouble("pression"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setPression(0);
											}
											try {
												detail.setPressionCouleur(subObj2.getString("pression_couleur"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setPressionCouleur("");
											}
											try {
												detail.setNeige(subObj2.getBoolean("neige"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setNeige(false);
											}
											try {
												detail.setPointRosee(subObj2.getDouble("point_rosee"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setPointRosee(0);
											}
											try {
												detail.setVentDir(subObj2.getInt("vent_dir"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setVentDir(0);
											}
											try {
												detail.setStormmotion(subObj2.getDouble("stormmotion"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setStormmotion(0);
											}
											try {
												detail.setCape(subObj2.getDouble("cape"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setCape(0);
											}
											// subObj is reused once more here for the nested
											// cloud-cover object of this detail entry, and it is
											// cleared first so a missing "nebulosite" cannot reuse
											// the object read in the previous iteration.
											subObj = null;
											try {
												subObj = subObj2.getJSONObject("nebulosite");
											} catch (JSONException e) {
												// TODO: handle exception
											}
											// The four cloud layers ("totale", "haute", "moyenne",
											// "basse") are read as ints; if the nested object is
											// missing, none of the four setters is called.
											if(subObj != null) {
												try {
													detail.setNebulositeTotale(subObj.getInt("totale"));
												} catch (JSONException e) {
													// TODO: handle exception
													detail.setNebulositeTotale(0);
												}
												try {
													detail.setNebulositeHaute(subObj.getInt("haute"));
												} catch (JSONException e) {
													// TODO: handle exception
													detail.setNebulositeHaute(0);
												}
												try {
													detail.setNebulositeMoyenne(subObj.getInt("moyenne"));
												} catch (JSONException e) {
													// TODO: handle exception
													detail.setNebulositeMoyenne(0);
												}
												try {
													detail.setNebulositeBasse(subObj.getInt("basse"));
												} catch (JSONException e) {
													// TODO: handle exception
													detail.setNebulositeBasse(0);
												}
											}
											try {
												detail.setPictogramme(subObj2.getString("pictogramme"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setPictogramme("");
											}
											try {
												detail.setPictogrammeUrl(subObj2.getString("pictogramme_url"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setPictogrammeUrl("");
											}
											// Appends to the list owned by the current
											// ICPAPrevision, so details keep the order of the JSON
											// array.
											prevision.getArrayOfDetails().add(detail);
										}
									}
									// For example, five days where the third has an empty
									// "details" array leave four days in the result, with indices
									// shifted so the fourth JSON day becomes index 2.
									if(prevision.getArrayOfDetails().size() > 0) {
										// On rajoute seulement les previsions qui ont des détails
										result.getArrayOfPrevisions().add(prevision);
									}
								}
							}
							// Assigned before the last-day marking, so the flag below is set on
							// the object that the cache already holds.
							ICDataCache.pa = result;
							// The test is true only for a non-empty list; with four kept days,
							// index 3 gets setLastDay(true), and an empty list is left unmarked.
							if(ICDataCache.pa.getArrayOfPrevisions().size() - 1 >= 0) {
								((ICPAPrevision) ICDataCache.pa.getArrayOfPrevisions().get(ICDataCache.pa.getArrayOfPrevisions().size() - 1)).setLastDay(true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tache asynchrone de renvoie de la liste des villes via la latitude et longitude
	 *
	 */
	public static class DownloadDatasGeolocWithLatitude extends ICAsyncTask {

		/**
		 * Reply of the geolocation service; only its first array element is used.
		 */
		public ICResultFlux resultFlux;
		/**
		 * Sent to the geolocation service together with longitude; both are set by
		 * downloadDatasGeolocWithLatitude before the task starts.
		 */
		public double latitude;
		public double longitude;
		/**
		 * Also forwarded to downloadDatasPA, which passes it to the forecast task started from
		 * onPostExecute.
		 */
		public Context context;

		/**
		 * Asks the geolocation service for the cities matching the coordinates; the task itself
		 * does not read any cached location.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// Téléchargement de la liste des villes
			resultFlux = ICGeolocWebServices.getGeolocWithLatitudeLongitude(latitude, longitude, context);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// When any guard fails, ICDataCache.villeGeoloc is not replaced and the forecast
			// download is not started.
			if ( resultFlux != null ) {
				if ( resultFlux.getStatus() != null ) {
					if ( resultFlux.getStatus().equals("OK") ) {
						// Once the data array is present, a ville is always stored and the
						// forecast task always launched, even when the array is empty.
						if ( resultFlux.getDataArray() != null ) {
							// Récupération de la première ville renvoyée
							ICVilleGeoloc ville = new ICVilleGeoloc();
							// An empty array skips every setter, so the stored ville carries only
							// ICVilleGeoloc's own defaults, and the forecast task then makes a
							// request only if that default geoid is above 0.
							if( resultFlux.getDataArray().length() > 0 ) {
								JSONObject obj = null;
								try {
									// Only index 0 is read; any further cities in the reply are
									// ignored.
									obj = (JSONObject) resultFlux.getDataArray().get(0);
								} catch (JSONException e) {
									// TODO: handle exception
								}
								// Each city field defaults on a missing key: 0 for altitude,
								// distance, geoid, latitude and longitude, "" for country code,
								// department and name.
								try {
									ville.setAltitude(obj.getInt("altitude"));
								} catch (JSONException e) {
									// TODO: handle exception
									ville.setAltitude(0);
								}
								try {
									ville.setCountryCode(obj.getString("countrycode"));
								} catch (JSONException e) {
									// TODO: handle exception
									ville.setCountryCode("");
								}
								try {
									ville.setDept(obj.getString("dept"));
								} catch (JSONException e) {
									// TODO: handle exception
									ville.setDept("");
								}
								try {
									ville.setDistance(obj.getInt("distance"));
								} catch (JSONException e) {
									// TODO: handle exception
									ville.setDistance(0);
								}
								// The geoid set here is what DownloadDatasPA checks and sends; a
								// missing "geoid" sets 0, which makes that task skip its request.
								try {
									ville.setGeoid(obj.getInt("geoid"));
								} catch (JSONException e) {
									// TODO: handle exception
									ville.setGeoid(0);
								}
								try {
									ville.setLatitude(obj.getDouble("latitude"));
								} catch (JSONException e) {
									// TODO: handle exception
									ville.setLatitude(0);
								}
								try {
									ville.setLongitude(obj.getDouble("longitude"));
								} catch (JSONException e) {
									// TODO: handle exception
									ville.setLongitude(0);
								}
								// After this last field the city replaces ICDataCache.villeGeoloc,
								// and that store must come before downloadDatasPA, because the
								// forecast task reads the cached city when it runs.
								try {
									ville.setName(obj.getString("name"));
								} catch (JSONException e) {
									// TODO: handle exception
									ville.setName("");
								}
							}
							// On stocke la ville
							ICDataCache.villeGeoloc = ville;
							// On lance la récupération des prévisions pour cette ville
							ICInterfaceWebServices.downloadDatasPA(context);
						}
					}
				}
			}
		}
	}

	/**
	 * Tache asynchrone de renvoie des modèles et de leurs paramètres
	 *
	 */
	public static class DownloadModeles extends ICAsyncTask {

		/**
		 * Reply of ICModelesWebServices.getModeles; an array of models, each holding zones,
		 * parameters and maps.
		 */
		public ICResultFlux resultFlux;
		/**
		 * Set by no launcher in this class and not passed to the models service.
		 */
		public boolean noCache;
		public Context context;

		/**
		 * Fetches the whole model tree in one request; parsing and saving happen in onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// Téléchargement des modèles
			resultFlux = ICModelesWebServices.getModeles(context);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The stored models are only touched when the reply is "OK", has a data array and
			// yields at least one model.
			if( resultFlux != null ) {
				if( resultFlux.getStatus() != null ) {
					if( resultFlux.getStatus().equals("OK") ) {
						if( resultFlux.getDataArray() != null ) {
							// Récupération des modèles
							ArrayList<ICModele> arrayOfModeles = new ArrayList<ICModele>();
							// Builds a four-level tree: each model holds zones, each zone holds
							// parameters, and each parameter holds maps, mirroring the nested JSON
							// arrays "zones", "parametres" and "cartes".
							for(int i = 0; i < resultFlux.getDataArray().length(); i++) {
								JSONObject objModele = null;
								try {
									objModele = (JSONObject) resultFlux.getDataArray().get(i);
								} catch (JSONException e) {
									// TODO: handle exception
								}
								// Key, name and type of the model default to "" when missing.
								ICModele modele = new ICModele();
								try {
									modele.setCle(objModele.getString("cle"));
								} catch (JSONException e) {
									// TODO: handle exception
									modele.setCle("");
								}
								try {
									modele.setNom(objModele.getString("nom"));
								} catch (JSONException e) {
									// TODO: handle exception
									modele.setNom("");
								}
								try {
									modele.setType(objModele.getString("type"));
								} catch (JSONException e) {
									// TODO: handle exception
									modele.setType("");
								}
								// Added to the list before its zones are parsed; the later
								// additions still reach it because the list holds the same object
								// reference.
								arrayOfModeles.add(modele);
								// A model without a "zones" array is kept with an empty zone list.
								JSONArray arrayOfZones = null;
								try {
									arrayOfZones = objModele.getJSONArray("zones");
								} catch (JSONException e) {
									// TODO: handle exception
								}
								// Loop j walks the zones of the current model.
								if( arrayOfZones != null ) {
									for(int j = 0; j < arrayOfZones.length(); j++) {
										JSONObject objZone = null;
										try {
											objZone = (JSONObject) arrayOfZones.get(j);
										} catch (JSONException e) {
											// TODO: handle exception
										}
										// Zone fields default to "" except "pourcent", which
										// defaults to 0.
										ICModeleZone zone = new ICModeleZone();
										try {
											zone.setCle(objZone.getString("cle"));
										} catch (JSONException e) {
											// TODO: handle exception
											zone.setCle("");
										}
										try {
											zone.setCouleur(objZone.getString("couleur"));
										} catch (JSONException e) {
											// TODO: handle exception
											zone.setCouleur("");
										}
										try {
											zone.setDerniere(objZone.getString("derniere"));
										} catch (JSONException e) {
											// TODO: handle exception
											zone.setDerniere("");
										}
										try {
											zone.setNom(objZone.getString("nom"));
										} catch (JSONException e) {
											// TODO: handle exception
											zone.setNom("");
										}
										try {
											zone.setPourcent(objZone.getInt("pourcent"));
										} catch (JSONException e) {
											// TODO: handle exception
											zone.setPourcent(0);
										}
										try {
											zone.setRunCourant(objZone.getString("run_courant"));
										} catch (JSONException e) {
											// TODO: handle exception
											zone.setRunCourant("");
										}
										try {
											zone.setStatut(objZone.getString("statut"));
										} catch (JSONException e) {
											// TODO: handle exception
											zone.setStatut("");
										}
										// Attached to the model before its parameters are read,
										// for the same shared-reference reason as the model
										// itself.
										modele.getArrayOfZones().add(zone);
										JSONArray arrayOfParams = null;
										try {
											arrayOfParams = objZone.getJSONArray("parametres");
										} catch (JSONException e) {
											// TODO: handle exception
										}
										// Loop k walks the parameters of the current zone.
										if(arrayOfParams != null) {
											for(int k = 0; k < arrayOfParams.length(); k++) {
												JSONObject objParams = null;
												try {
													// Reads the "parametres" array from objZone again on
													// every iteration instead of using arrayOfParams,
													// which gives the same element k.
													objParams = (JSONObject) objZone.getJSONArray("parametres").get(k);
												} catch (JSONException e) {
													// TODO: handle exception
												}
												// Category and description default to "" when
												// missing.
												ICModeleParametre param = new ICModeleParametre();
												try {
													param.setCategorie(objParams.getString("categorie"));
												} catch (JSONException e) {
													// TODO: handle exception
													param.setCategorie("");
												}
												try {
													param.setDescription(objParams.getString("description"));
												} catch (JSONException e) {
													// TODO: handle exception
													param.setDescription("");
												}
												// Added to the zone before its maps are filled, so
												// the maps added below end up inside the zone's
												// parameter.
												zone.getArrayOfParametres().add(param);
												JSONArray arrayOfCartes = null;
												try {
													arrayOfCartes = objParams.getJSONArray("cartes");
												} catch (JSONException e) {
													// TODO: handle exception
												}
												// Loop l walks the maps of the current parameter.
												if( arrayOfCartes != null ) {
													for (int l = 0; l < arrayOfCartes.length(); l++) {
														JSONObject objCarte = null;
														try {
															// Like the parameter loop, this re-reads "cartes"
															// from objParams for element l.
															objCarte = (JSONObject) objParams.getJSONArray("cartes").get(l);
														} catch (JSONException e) {
															// TODO: handle exception
														}
														ICModeleCarte carte = new ICModeleCarte();
														try {
															carte.setCleParam(objCarte.getString("cle_param"));
														} catch (JSONException e) {
															// TODO: handle exception
															carte.setCleParam("");
														}
														try {
															carte.setDescription(objCarte.getString("description"));
														} catch (JSONException e) {
															// TODO: handle exception
															carte.setDescription("");
														}
														// Each map keeps only its parameter key and
														// description, with "" for a missing key.
														param.getArrayfOfCartes().add(carte);
													}
												}
											}
										}
									}
								}
							}
							// An "OK" reply with an empty array saves nothing, so the models
							// already held by ICModelesDAO stay as they were.
							if(arrayOfModeles.size() > 0) {
								ICModelesDAO.saveModeles(arrayOfModeles, context);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tache asynchrone de renvoie des Layers
	 *
	 */
	public static class DownloadLayers extends ICAsyncTask {

		/**
		 * Reply of ICCartesWebServices.getLayers; an array of layer objects.
		 */
		public ICResultFlux resultFlux;
		/**
		 * Set by no launcher in this class and not passed to the layers service.
		 */
		public boolean noCache;
		public Context context;

		/**
		 * Fetches the full layer list in one request.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// Téléchargement des layers
			resultFlux = ICCartesWebServices.getLayers(context);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The stored layers change only on an "OK" reply with a data array that yields at
			// least one layer.
			if( resultFlux != null ) {
				if( resultFlux.getStatus() != null ) {
					if( resultFlux.getStatus().equals("OK") ) {
						if( resultFlux.getDataArray() != null ) {
							// Récupération des layers
							ArrayList<ICLayer> arrayOfLayers = new ArrayList<ICLayer>();
							// Each array element becomes one ICLayer; the loop fills plain fields
							// first, then the nested objects "static_images", "last", "archive",
							// "future" and "zoom", then the tile fields.
							for(int i = 0; i < resultFlux.getDataArray().length(); i++) {
								JSONObject objLayer = null;
								try {
									objLayer = (JSONObject) resultFlux.getDataArray().get(i);
								} catch (JSONException e) {
									// TODO: handle exception
								}
								// Plain string keys default to "" and the two booleans "markers"
								// and "overlay" default to false.
								ICLayer layer = new ICLayer();
								try {
									layer.setType(objLayer.getString("type"));
								} catch (JSONException e) {
									// TODO: handle exception
									layer.setType("");
								}
								try {
									layer.setParam(objLayer.getString("param"));
								} catch (JSONException e) {
									// TODO: handle exception
									layer.setParam("");
								}
								try {
									layer.setName(objLayer.getString("name"));
								} catch (JSONException e) {
									// TODO: handle exception
									layer.setName("");
								}
								try {
									layer.setKey1(objLayer.getString("key1"));
								} catch (JSONException e) {
									// TODO: handle exception
									layer.setKey1("");
								}
								try {
									layer.setKey2(objLayer.getString("key2"));
								} catch (JSONException e) {
									// TODO: handle exception
									layer.setKey2("");
								}
								try {
									layer.setKey3(objLayer.getString("key3"));
								} catch (JSONException e) {
									// TODO: handle exception
									layer.setKey3("");
								}
								try {
									layer.setMarkers(objLayer.getBoolean("markers"));
								} catch (JSONException e) {
									// TODO: handle exception
									layer.setMarkers(false);
								}
								try {
									layer.setOverlay(objLayer.getBoolean("overlay"));
								} catch (JSONException e) {
									// TODO: handle exception
									layer.setOverlay(false);
								}
								try {
									layer.setUseOverlay(objLayer.getString("use_overlay"));
								} catch (JSONException e) {
									// TODO: handle exception
									layer.setUseOverlay("");
								}
								try {
									layer.setLegend(objLayer.getString("legend"));
								} catch (JSONException e) {
									layer.setLegend("");
								}
								
								// objTemp is reused for each nested object of this layer and
								// cleared before every read, so a missing object is never mistaken
								// for the previous one.
								JSONObject objTemp = null;
								try {
									objTemp = objLayer.getJSONObject("static_images");
								} catch (JSONException e) {
									// TODO: handle exception
								}
								// Without a "static_images" object, hasVisible is not set and all
								// image lists stay empty.
								if(objTemp != null) {
									try {
										layer.setHasVisible(objTemp.getBoolean("has_visible"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setHasVisible(false);
									}
									// Infrared images each keep a date string and a URL string,
									// both defaulting to "".
									JSONArray arrayOfInfrared = null;
									try {
										arrayOfInfrared = objTemp.getJSONArray("infrared");
									} catch (JSONException e) {
										// TODO: handle exception
									}
									if(arrayOfInfrared != null) {
										for(int j = 0; j < arrayOfInfrared.length(); j++) {
											JSONObject objImage = null;
											try {
												objImage = (JSONObject) arrayOfInfrared.get(j);
											} catch (JSONException e) {
												// TODO: handle exception
											}
											ICLayerStaticImage staticImage = new ICLayerStaticImage();
											try {
												staticImage.setDate(objImage.getString("date"));
											} catch (JSONException e) {
												// TODO: handle exception
												staticImage.setDate("");
											}
											try {
												staticImage.setUrl(objImage.getString("url"));
											} catch (JSONException e) {
												// TODO: handle exception
												staticImage.setUrl("");
											}
											layer.getArrayOfInfrared().add(staticImage);
										}
									}
									// Visible images are read the same way into getArrayOfVisible.
									JSONArray arrayOfVisible = null;
									try {
										arrayOfVisible = objTemp.getJSONArray("visible");
									} catch (JSONException e) {
										// TODO: handle exception
									}
									if(arrayOfVisible != null) {
										for(int j = 0; j < arrayOfVisible.length(); j++) {
											JSONObject objImage = null;
											try {
												objImage = (JSONObject) arrayOfVisible.get(j);
											} catch (JSONException e) {
												// TODO: handle exception
											}
											ICLayerStaticImage staticImage = new ICLayerStaticImage();
											try {
												staticImage.setDate(objImage.getString("date"));
											} catch (JSONException e) {
												// TODO: handle exception
												staticImage.setDate("");
											}
											try {
												staticImage.setUrl(objImage.getString("url"));
											} catch (JSONException e) {
												// TODO: handle exception
												staticImage.setUrl("");
											}
											layer.getArrayOfVisible().add(staticImage);
										}
									}
									// Radar images are read with the same date and URL pattern.
									JSONArray arrayOfRadar = null;
									try {
										arrayOfRadar = objTemp.getJSONArray("radar");
									} catch (JSONException e) {
										// TODO: handle exception
									}
									if(arrayOfRadar != null) {
										for(int j = 0; j < arrayOfRadar.length(); j++) {
											JSONObject objImage = null;
											try {
												objImage = (JSONObject) arrayOfRadar.get(j);
											} catch (JSONException e) {
												// TODO: handle exception
											}
											ICLayerStaticImage staticImage = new ICLayerStaticImage();
											try {
												staticImage.setDate(objImage.getString("date"));
											} catch (JSONException e) {
												// TODO: handle exception
												staticImage.setDate("");
											}
											try {
												staticImage.setUrl(objImage.getString("url"));
											} catch (JSONException e) {
												// TODO: handle exception
												staticImage.setUrl("");
											}
											layer.getArrayOfVisible().add(staticImage);
										}
									}
									JSONArray arrayOfFoudre = null;
									try {
										arrayOfFoudre = objTemp.getJSONArray("foudre");
									} catch (JSONException e) {
										// TODO: handle exception
									}
									if(arrayOfFoudre != null) {
										for(int j = 0; j < arrayOfFoudre.length(); j++) {
											JSONObject objImage = null;
											try {
												objImage = (JSONObject) arrayOfFoudre.get(j);
											} catch (JSONException e) {
												// TODO: handle exception
											}
											ICLayerStaticImage staticImage = new ICLayerStaticImage();
											try {
												staticImage.setDate(objImage.getString("date"));
											} catch (JSONException e) {
												// TODO: handle exception
												staticImage.setDate("");
											}
											try {
												staticImage.setUrl(objImage.getString("url"));
											} catch (JSONException e) {
												// TODO: handle exception
												staticImage.setUrl("");
											}
											layer.getArrayOfVisible().add(staticImage);
										}
									}
								}
								
								// The "last" object carries the day, hour, minute, month and year
								// fields of the layer.
								objTemp = null;
								try {
									objTemp = objLayer.getJSONObject("last");
								} catch (JSONException e) {
									// TODO: handle exception
								}
								// Unlike the static images, each time-like nested object has an
								// else branch, so a missing object explicitly sets all its fields
								// to 0 rather than leaving them unset.
								if(objTemp != null) {
									try {
										layer.setLastDay(objTemp.getInt("day"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setLastDay(0);
									}
									try {
										layer.setLastHour(objTemp.getInt("hour"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setLastHour(0);
									}
									try {
										layer.setLastMinute(objTemp.getInt("minute"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setLastMinute(0);
									}
									try {
										layer.setLastMonth(objTemp.getInt("month"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setLastMonth(0);
									}
									try {
										layer.setLastYear(objTemp.getInt("year"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setLastYear(0);
									}
								} else {
									// All five fields are zeroed together when "last" is absent.
									layer.setLastDay(0);
									layer.setLastHour(0);
									layer.setLastMinute(0);
									layer.setLastMonth(0);
									layer.setLastYear(0);
								}
								
								// "archive" gives an availability int and a step in minutes, both
								// 0 when missing.
								objTemp = null;
								try {
									objTemp = objLayer.getJSONObject("archive");
								} catch (JSONException e) {
									// TODO: handle exception
								}
								if(objTemp != null) {
									try {
										layer.setArchiveAvailable(objTemp.getInt("available"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setArchiveAvailable(0);
									}
									try {
										layer.setArchiveStepMinutes(objTemp.getInt("step_minutes"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setArchiveStepMinutes(0);
									}
								} else {
									// Absent archive object: both values become 0, the same as
									// when each key is missing.
									layer.setArchiveAvailable(0);
									layer.setArchiveStepMinutes(0);
								}
								// "future" is handled exactly like "archive", through the setters
								// named setFutureAvalaible and setFutureStepMinutes.
								objTemp = null;
								try {
									objTemp = objLayer.getJSONObject("future");
								} catch (JSONException e) {
									// TODO: handle exception
								}
								if(objTemp != null) {
									try {
										layer.setFutureAvalaible(objTemp.getInt("available"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setFutureAvalaible(0);
									}
									try {
										layer.setFutureStepMinutes(objTemp.getInt("step_minutes"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setFutureStepMinutes(0);
									}
								} else {
									layer.setFutureAvalaible(0);
									layer.setFutureStepMinutes(0);
								}
								// "zoom" supplies the max and min ints; 0 for each when absent.
								objTemp = null;
								try {
									objTemp = objLayer.getJSONObject("zoom");
								} catch (JSONException e) {
									// TODO: handle exception
								}
								if(objTemp != null) {
									try {
										layer.setZoomMax(objTemp.getInt("max"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setZoomMax(0);
									}
									try {
										layer.setZoomMin(objTemp.getInt("min"));
									} catch (JSONException e) {
										// TODO: handle exception
										layer.setZoomMin(0);
									}
								} else {
									layer.setZoomMax(0);
									layer.setZoomMin(0);
								}
								
								// Tile fields sit directly on the layer object, not in a nested
								// one, and default to "".
								try {
									layer.setTiles(objLayer.getString("tiles"));
								} catch (JSONException e) {
									// TODO: handle exception
									layer.setTiles("");
								}
								try {
									layer.setTilesDate(objLayer.getString("tiles_date"));
								} catch (JSONException e) {
									// TODO: handle exception
									layer.setTilesDate("");
								}
								
								// Every array element becomes a layer, even one whose keys were
								// all missing.
								arrayOfLayers.add(layer);
							}
							// Only a non-empty result replaces the stored layers; an empty reply
							// leaves them untouched instead of wiping them.
							if(arrayOfLayers.size() > 0) {
								// Deleting before saving makes the stored set exactly the new
								// list; without it, layers from earlier downloads would remain
								// next to the new ones.
								ICLayersDAO.deleteLayers(context);
								ICLayersDAO.saveLayers(arrayOfLayers, context);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tache asynchrone de renvoie des données "A propos" du site
	 *
	 */
	public static class DownloadAbout extends ICAsyncTask {

		/**
		 * Reply of ICAboutWebServices.getAbout; its data object is expected to hold "text_html".
		 */
		public ICResultFlux resultFlux;
		/**
		 * Set by no launcher in this class and not passed to the about service.
		 */
		public boolean noCache;
		public Context context;

		/**
		 * Fetches the "about" content in one request.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// Téléchargement des données "A propos"
			resultFlux = ICAboutWebServices.getAbout(context);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A failed or non-"OK" reply leaves both the cached text and the saved preference
			// unchanged.
			if( resultFlux != null ) {
				if( resultFlux.getStatus() != null ) {
					if( resultFlux.getStatus().equals("OK") ) {
						if( resultFlux.getData() != null ) {
							// Récupération des données "A propos"
							try {
								// If "text_html" is missing, getString throws before the
								// assignment, so neither ICDataCache.about nor the preferences
								// change.
								ICDataCache.about = resultFlux.getData().getString("text_html");
								// Persists the same text that was just cached, so both places hold
								// the same value after a successful reply.
								ICAppPreferences pref = new ICAppPreferences(context);
								pref.saveAbout(ICDataCache.about);
							} catch (JSONException e) {
								// TODO: handle exception
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tache asynchrone de renvoie des données pour l'accueil
	 *
	 */
	public static class DownloadAccueil extends ICAsyncTask {

		/**
		 * Reply for the main home-screen data (special bulletin, observations, forecasts,
		 * vigilance), parsed from its data object.
		 */
		public ICResultFlux resultFluxAccueil;
		/**
		 * Reply for the live entries, parsed from its data array independently of
		 * resultFluxAccueil.
		 */
		public ICResultFlux resultFluxLive;
		/**
		 * Receives refreshAccueil at the end of onPostExecute; downloadAccueil fills it by casting
		 * the same context.
		 */
		public ICMainActivity activity;
		public Context context;

		/**
		 * Builds both request parameter objects from the user's preferences and runs the two
		 * requests one after the other, so onPostExecute sees both replies together.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// Téléchargement des données de l'accueil
			ICAppPreferences pref = new ICAppPreferences(context);
			// Units and coordinates come from ICAppPreferences on every run, so a change of units
			// or location in the preferences affects the next download.
			ICAccueilParam accueilParam = new ICAccueilParam();
			accueilParam.setUnitTemperature(pref.unitTemperature());
			accueilParam.setUnitVis(pref.unitVis());
			accueilParam.setUnitWind(pref.unitWind());
			accueilParam.setUnitPrec(pref.unitPrec());
			accueilParam.setUnitSnow(pref.unitSnow());
			// The observation graph size is fixed at a height of 100 and a width of 200, the
			// forecast graph at 100 by 100; these values are sent as they are.
			accueilParam.setObsGraphHeight(100);
			accueilParam.setObsGraphWidth(200);
			accueilParam.setPrevGraphHeight(100);
			accueilParam.setPrevGraphWidth(100);
			accueilParam.setLatitude(pref.latitude());
			accueilParam.setLongitude(pref.longitude());
			// Sent with the first parameter object; the live request below does not depend on its
			// reply.
			resultFluxAccueil = ICAccueilWebServices.getAccueil(accueilParam, context);
			// Carries the same five units and coordinates as the main request, plus a limit and
			// picture sizes.
			ICAccueilLiveParam accueilLiveParam = new ICAccueilLiveParam();
			accueilLiveParam.setUnitTemperature(pref.unitTemperature());
			accueilLiveParam.setUnitVis(pref.unitVis());
			accueilLiveParam.setUnitWind(pref.unitWind());
			accueilLiveParam.setUnitPrec(pref.unitPrec());
			accueilLiveParam.setUnitSnow(pref.unitSnow());
			accueilLiveParam.setLatitude(pref.latitude());
			accueilLiveParam.setLongitude(pref.longitude());
			// Sends 20 as the limit, and 100 by 80 and 100 by 100 as the two picture sizes.
			accueilLiveParam.setLimit(20);
			accueilLiveParam.setThumbWidth(100);
			accueilLiveParam.setThumbHeight(80);
			accueilLiveParam.setUserpicWidth(100);
			accueilLiveParam.setUserpicHeight(100);
			resultFluxLive = ICAccueilWebServices.getAccueilLive(accueilLiveParam, context);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The four home-screen sections below are parsed only from an "OK" reply with a data
			// object; each cache field is replaced only when its own key is present, so a missing
			// section keeps its previous cached value.
			if( resultFluxAccueil != null ) {
				if( resultFluxAccueil.getStatus() != null ) {
					if( resultFluxAccueil.getStatus().equals("OK") ) {
						if( resultFluxAccueil.getData() != null ) {
							// Récupération des données de l'accueil
							
							// Bulletin Spécial
							JSONObject obj = null;
							// Reads the special bulletin object, stored in ICDataCache.accueilBs.
							try {
								obj = resultFluxAccueil.getData().getJSONObject("bs");
							} catch (JSONException e) {
								// TODO: handle exception
							}
							// Without a "bs" object, ICDataCache.accueilBs keeps whatever it held
							// before.
							if(obj != null) {
								ICAccueilBs bs = new ICAccueilBs();
								// Cached before its fields are set; the setters below fill the
								// same object, so the cache ends up complete.
								ICDataCache.accueilBs = bs;
								
								try {
									bs.setIdBS(obj.getInt("id"));
								} catch (JSONException e) {
									// TODO: handle exception
									bs.setIdBS(0);
								}
								try {
									bs.setDateMaj(obj.getString("dh_mise_a_jour"));
								} catch (JSONException e) {
									// TODO: handle exception
									bs.setDateMaj("");
								}
								try {
									bs.setExtract(obj.getString("extract"));
								} catch (JSONException e) {
									// TODO: handle exception
									bs.setExtract("");
								}
								JSONArray arrayOfImages = null;
								try {
									arrayOfImages = obj.getJSONArray("images_defilantes");
								} catch (JSONException e) {
									// TODO: handle exception
								}
								// Each entry of "images_defilantes" is a plain URL string; an
								// entry that fails to read is skipped while the others are still
								// added.
								if(arrayOfImages != null) {
									for(int i = 0; i < arrayOfImages.length(); i++) {
										try {
											// Re-reads the array from obj for each index instead
											// of using arrayOfImages, which returns the same
											// element; the cast assumes each element is a string.
											String url = (String) obj.getJSONArray("images_defilantes").get(i);
											bs.getArrayOfImages().add(url);
										} catch (JSONException e) {
											// TODO: handle exception
										}
									}
								}
							}
							
							// Observations
							JSONArray arrayOfObs = null;
							// "obs" is an array of station observations that replaces
							// ICDataCache.arrayOfObs.
							try {
								arrayOfObs = resultFluxAccueil.getData().getJSONArray("obs");
							} catch (JSONException e) {
								// TODO: handle exception
							}
							if(arrayOfObs != null) {
								JSONObject objOBS;
								// A fresh list is created only when the array exists, so an "obs"
								// key with an empty array clears the cached observations, while a
								// missing key keeps them.
								ICDataCache.arrayOfObs = new ArrayList<ICAccueilObs>();
								for(int i = 0; i < arrayOfObs.length(); i++) {
									objOBS = null;
									try {
										objOBS = (JSONObject) arrayOfObs.get(i);
									} catch (JSONException e) {
										// TODO: handle exception
									}
									ICAccueilObs obs = new ICAccueilObs();
									try {
										obs.setIdStation(objOBS.getString("id"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setIdStation("");
									}
									try {
										obs.setLibelle(objOBS.getString("libelle"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setLibelle("");
									}
									try {
										obs.setPartial(objOBS.getBoolean("partial"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setPartial(false);
									}
									// A missing temperature becomes 0.
									try {
										obs.setTemperature(objOBS.getDouble("temperature"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setTemperature(0);
									}
									// From here on the numeric keys (humidity, pressure, rain,
									// rain period, mean wind and gusts) default to -99999 rather
									// than 0.
									try {
										obs.setHumidite(objOBS.getDouble("humidite"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setHumidite(-99999);
									}
									try {
										obs.setPression(objOBS.getDouble("pression"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setPression(-99999);
									}
									try {
										obs.setPluie(objOBS.getDouble("pluie"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setPluie(-99999);
									}
									try {
										obs.setPluiePeriode(objOBS.getInt("pluie_periode"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setPluiePeriode(-99999);
									}
									try {
										obs.setVentMoyen(objOBS.getDouble("vent_moyen"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setVentMoyen(-99999);
									}
									try {
										obs.setVentRafales(objOBS.getDouble("vent_rafales"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setVentRafales(-99999);
									}
									try {
										obs.setPicto(objOBS.getString("picto"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setPicto("");
									}
									try {
										obs.setHeureLocale(objOBS.getString("dh_loc"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setHeureLocale("");
									}
									try {
										obs.setTemps(objOBS.getString("temps"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setTemps("");
									}
									try {
										obs.setTempsUrl(objOBS.getString("temps_url"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setTempsUrl("");
									}
									try {
										obs.setGraph(objOBS.getString("graph"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setGraph("");
									}
									try {
										obs.setGraphLine(objOBS.getString("graph_line"));
									} catch (JSONException e) {
										// TODO: handle exception
										obs.setGraphLine("");
									}
									
									ICDataCache.arrayOfObs.add(obs);
								}
							}
							
							// Prévisions
							JSONArray arrayOfPrevis = null;
							// "previ" is an array of places, each with its own list of daily
							// forecasts.
							try {
								arrayOfPrevis = resultFluxAccueil.getData().getJSONArray("previ");
							} catch (JSONException e) {
								// TODO: handle exception
							}
							if(arrayOfPrevis != null) {
								JSONObject objPA;
								// Same replacement rule as the observations: a present array, even
								// an empty one, replaces the cached list.
								ICDataCache.arrayOfPrevis = new ArrayList<ICAccueilPrev>();
								for(int i = 0; i < arrayOfPrevis.length(); i++) {
									objPA = null;
									try {
										objPA = (JSONObject) arrayOfPrevis.get(i);
									} catch (JSONException e) {
										// TODO: handle exception
									}
									ICAccueilPrev prev = new ICAccueilPrev();
									try {
										prev.setOutOfBounds(objPA.getBoolean("out_of_bounds"));
									} catch (JSONException e) {
										// TODO: handle exception
										prev.setOutOfBounds(false);
									}
									try {
										prev.setGeoId(objPA.getInt("geoid"));
									} catch (JSONException e) {
										// TODO: handle exception
										prev.setGeoId(0);
									}
									try {
										prev.setName(objPA.getString("name"));
									} catch (JSONException e) {
										// TODO: handle exception
										prev.setName("");
									}
									try {
										prev.setPartial(objPA.getBoolean("partial"));
									} catch (JSONException e) {
										// TODO: handle exception
										prev.setPartial(false);
									}
									try {
										prev.setGraph(objPA.getString("graph"));
									} catch (JSONException e) {
										// TODO: handle exception
										prev.setGraph("");
									}
									try {
										prev.setPays(objPA.getString("pays"));
									} catch (JSONException e) {
										// TODO: handle exception
										prev.setPays("");
									}
									// Each place's "prevision" array becomes its list of
									// ICAccueilPrevDetail entries; a missing array leaves that
									// list empty while the place is still cached.
									JSONArray arrayOfDetails = null;
									try {
										arrayOfDetails = objPA.getJSONArray("prevision");
									} catch (JSONException e) {
										// TODO: handle exception
									}
									if(arrayOfDetails != null) {
										JSONObject objDetail;
										ICAccueilPrevDetail detail;
										for(int j = 0; j < arrayOfDetails.length(); j++) {
											objDetail = null;
											try {
												objDetail = (JSONObject) arrayOfDetails.get(j);
											} catch (JSONException e) {
												// TODO: handle exception
											}
											detail = new ICAccueilPrevDetail();
											
											try {
												detail.setDay(objDetail.getString("day"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setDay("");
											}
											try {
												detail.setTemps(objDetail.getString("temps"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setTemps("");
											}
											
											// temp is reused for the nested "temperature", "matin"
											// and "apres_midi" objects and set to null before each
											// read so a missing object is not confused with the
											// previous one.
											JSONObject temp = null;
											try {
												temp = objDetail.getJSONObject("temperature");
											} catch (JSONException e) {
												// TODO: handle exception
											}
											if(temp != null) {
												try {
													detail.setTemperatureMini(temp.getDouble("mini"));
												} catch (JSONException e) {
													// TODO: handle exception
													detail.setTemperatureMini(0);
												}
												try {
													detail.setTemperatureMaxi(temp.getDouble("maxi"));
												} catch (JSONException e) {
													// TODO: handle exception
													detail.setTemperatureMaxi(0);
												}
											}
											try {
												detail.setCumulPluie(objDetail.getDouble("cumul_pluie"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setCumulPluie(0);
											}
											try {
												detail.setVentMax(objDetail.getInt("vent_max"));
											} catch (JSONException e) {
												// TODO: handle exception
												detail.setVentMax(0);
											}
											// Only the image URL is taken from the morning object.
											temp = null;
											try {
												temp = objDetail.getJSONObject("matin");
											} catch (JSONException e) {
												// TODO: handle exception
											}
											if(temp != null) {
												try {
													detail.setMatinImageUrl(temp.getString("image_url"));
												} catch (JSONException e) {
													// TODO: handle exception
													detail.setMatinImageUrl("");
												}
											}
											// Only the image URL is taken from the afternoon
											// object.
											temp = null;
											try {
												temp = objDetail.getJSONObject("apres_midi");
											} catch (JSONException e) {
												// TODO: handle exception
											}
											if(temp != null) {
												try {
													detail.setApresMidiImageUrl(temp.getString("image_url"));
												} catch (JSONException e) {
													// TODO: handle exception
													detail.setApresMidiImageUrl("");
												}
											}
											
											// Details are appended in array order to the current
											// place, which is added to the cache list after its
											// loop.
											prev.getArrayOfPrevisionsDetails().add(detail);
										}
									}
									ICDataCache.arrayOfPrevis.add(prev);
								}
							}
							
							// Vigilance
							JSONArray arrayOfVigis = null;
							// "vigi" is an array of vigilance entries, each with a text and a list
							// of pictograms.
							try {
								arrayOfVigis = resultFluxAccueil.getData().getJSONArray("vigi");
							} catch (JSONException e) {
								// TODO: handle exception
							}
							if(arrayOfVigis != null) {
								JSONObject objVI;
								// Replaced only when "vigi" is present, following the same rule as
								// the other sections.
								ICDataCache.arrayOfVigis = new ArrayList<ICAccueilVigi>();
								for(int i = 0; i < arrayOfVigis.length(); i++) {
									objVI = null;
									try {
										objVI = (JSONObject) arrayOfVigis.get(i);
									} catch (JSONException e) {
										// TODO: handle exception
									}
									ICAccueilVigi vigi = new ICAccueilVigi();
									try {
										vigi.setTexte(objVI.getString("texte"));
									} catch (JSONException e) {
										// TODO: handle exception
										vigi.setTexte("");
									}
									
									// Each pictogram keeps an image name and two counts,
									// "nb_orange" and "nb_rouge", both defaulting to 0.
									JSONArray arrayOfPictos = null;
									try {
										arrayOfPictos = objVI.getJSONArray("pictos");
									} catch (JSONException e) {
										// TODO: handle exception
									}
									if(arrayOfPictos != null) {
										JSONObject objVP;
										ICAccueilVigiPicto picto;
										for(int j = 0; j < arrayOfPictos.length(); j++) {
											objVP = null;
											try {
												objVP = (JSONObject) arrayOfPictos.get(j);
											} catch (JSONException e) {
												// TODO: handle exception
											}
											picto = new ICAccueilVigiPicto();
											
											try {
												picto.setImage(objVP.getString("image"));
											} catch (JSONException e) {
												// TODO: handle exception
												picto.setImage("");
											}
											try {
												picto.setNbOrange(objVP.getInt("nb_orange"));
											} catch (JSONException e) {
												// TODO: handle exception
												picto.setNbOrange(0);
											}
											try {
												picto.setNbRouge(objVP.getInt("nb_rouge"));
											} catch (JSONException e) {
												// TODO: handle exception
												picto.setNbRouge(0);
											}
											
											vigi.getArrayOfPictos().add(picto);
										}
									}
									
									ICDataCache.arrayOfVigis.add(vigi);
								}
							}
						}
					}
				}
			}
			// Handled after the main reply and independently of it, so a failed main request does
			// not block the live entries.
			if( resultFluxLive != null ) {
				if( resultFluxLive.getStatus() != null ) {
					if( resultFluxLive.getStatus().equals("OK") ) {
						if( resultFluxLive.getDataArray() != null ) {
							// Récupération des lives de l'accueil
							JSONArray arrayOfBCs = resultFluxLive.getDataArray();
							JSONObject objBC = null;
							// The live list is rebuilt from scratch on every valid reply, which
							// drops any entries cached by an earlier run.
							ICDataCache.arrayOfLivesAccueil = new ArrayList<ICAccueilLive>();
							for (int i = 0; i < arrayOfBCs.length(); i++) {
								objBC = null;
								try {
									objBC = (JSONObject) arrayOfBCs.get(i);
								} catch (JSONException e) {
									// TODO: handle exception
								}
								ICAccueilLive live = new ICAccueilLive();
								try {
									live.setCity(objBC.getString("city"));
								} catch (JSONException e) {
									// TODO: handle exception
									live.setCity("");
								}
								try {
									live.setDate(objBC.getString("date"));
								} catch (JSONException e) {
									// TODO: handle exception
									live.setDate("");
								}
								try {
									live.setIdLive(objBC.getString("id"));
								} catch (JSONException e) {
									// TODO: handle exception
									live.setIdLive("");
								}
								// The "photos" key is read as a single string and stored with
								// setPhoto.
								try {
									live.setPhoto(objBC.getString("photos"));
								} catch (JSONException e) {
									// TODO: handle exception
									live.setPhoto("");
								}
								try {
									live.setText(objBC.getString("text"));
								} catch (JSONException e) {
									// TODO: handle exception
									live.setText("");
								}
								try {
									live.setType(objBC.getString("type"));
								} catch (JSONException e) {
									// TODO: handle exception
									live.setType("");
								}
								try {
									live.setUser(objBC.getString("user"));
								} catch (JSONException e) {
									// TODO: handle exception
									live.setUser("");
								}
								try {
									live.setUserpic(objBC.getString("userpic"));
								} catch (JSONException e) {
									// TODO: handle exception
									live.setUserpic("");
								}
								// A live entry without "pictos" is still cached, with an empty
								// pictogram list.
								JSONArray arrayOfPictos = null;
								try {
									arrayOfPictos = objBC.getJSONArray("pictos");
								} catch (JSONException e) {
									// TODO: handle exception
								}
								if(arrayOfPictos != null) {
									JSONObject objPicto;
									ICAccueilLivePicto picto;
									for(int j = 0; j < arrayOfPictos.length(); j++) {
										objPicto = null;
										try {
											objPicto = (JSONObject) arrayOfPictos.get(j);
										} catch (JSONException e) {
											// TODO: handle exception
										}
										picto = new ICAccueilLivePicto();
										
										try {
											picto.setPicto(objPicto.getString("picto"));
										} catch (JSONException e) {
											// TODO: handle exception
											picto.setPicto("");
										}
										// The value is first read as a string; only when that
										// throws is it read as a number.
										try {
											picto.setValuePicto(objPicto.getString("value"));
										} catch (JSONException e) {
											// TODO: handle exception
											try {
												// Number fallback: the double is turned into text by
												// concatenation, so 12.5 becomes "12.5" and 3 read
												// as a double becomes "3.0"; if both reads fail the
												// value is "".
												picto.setValuePicto(""+objPicto.getDouble("value"));
											} catch (JSONException e2) {
												// TODO: handle exception
												picto.setValuePicto("");
											}
										}
										try {
											picto.setUnit(objPicto.getString("unit"));
										} catch (JSONException e) {
											// TODO: handle exception
											picto.setUnit("");
										}									
										
										live.getArrayOfPictos().add(picto);
									}
								}
								ICDataCache.arrayOfLivesAccueil.add(live);
							}
						}
					}
				}
			}
			// Called on every completion, even when both replies failed, so the activity redraws
			// from whatever ICDataCache holds at that point.
			activity.refreshAccueil();
		}
	}
	
	/**
	 * Téléchargement des actualités du menu principal
	 * @param noCache : faire un appel sans forcé cache
	 */
	public static void downloadDatasActu(boolean noCache, Context context) {
		// Each call creates a new task object, so calls never share resultFlux or settings;
		// noCache and context must be set before startTask.
		DownloadDatasActu download = new DownloadDatasActu();
		download.noCache = noCache;
		download.context = context;
		download.startTask();
	}
	
	
	/**
	 * Téléchargement des données de Prévisions Longues
	 */
	public static void downloadDatasPL(Context context) {
		// A fresh task per call; only the context is needed.
		DownloadDatasPL download = new DownloadDatasPL();
		download.context = context;
		download.startTask();
	}
	/**
	 * Téléchargement des données Bulletin Spécial et Vigilance Nivologique
	 */
	public static void downloadDatasBSVN(Context context) {
		// Starts the combined bulletin and snow-vigilance download; the two results are stored
		// separately on completion.
		DownloadDatasBSVN download = new DownloadDatasBSVN();
		download.context = context;
		download.startTask();
	}
	/**
	 * Téléchargement des données de prévisions de la geoloc
	 */
	public static void downloadDatasPA(Context context) {
		// Called by the geolocation task after it stores ICDataCache.villeGeoloc; called before
		// any city is stored, the task makes no request.
		DownloadDatasPA download = new DownloadDatasPA();
		download.context = context;
		download.startTask();
	}
	/**
	 * Téléchargement de la ville correspondant à la latitude et longitude
	 */
	public static void downloadDatasGeolocWithLatitude(Context context, double latitude, double longitude) {
		// Coordinates must be set before startTask because doInBackground reads them; completion
		// also triggers downloadDatasPA.
		DownloadDatasGeolocWithLatitude download = new DownloadDatasGeolocWithLatitude();
		download.context = context;
		download.latitude = latitude;
		download.longitude = longitude;
		download.startTask();
	}
	/**
	 * Téléchargement des modèles et de leurs paramètres
	 */
	public static void downloadModeles(Context context) {
		// Starts the model-tree download; the result is saved through ICModelesDAO only when
		// non-empty.
		DownloadModeles download = new DownloadModeles();
		download.context = context;
		download.startTask();
	}
	/**
	 * Téléchargement des Layers
	 */
	public static void downloadLayers(Context context) {
		// Starts the layer download; a non-empty result replaces all stored layers.
		DownloadLayers download = new DownloadLayers();
		download.context = context;
		download.startTask();
	}
	/**
	 * Téléchargement des données "A propos"
	 */
	public static void downloadAbout(Context context) {
		// Starts the "about" download, whose text goes to both ICDataCache and the preferences.
		DownloadAbout download = new DownloadAbout();
		download.context = context;
		download.startTask();
	}
	/**
	 * Téléchargement des données Accueil
	 */
	public static void downloadAccueil(Context context) {
		DownloadAccueil download = new DownloadAccueil();
		// The context must be an ICMainActivity, or this cast throws ClassCastException before the
		// task starts; the same object serves as both activity and context.
		download.activity = (ICMainActivity) context;
		download.context = context;
		download.startTask();
	}
}
