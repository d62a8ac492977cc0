/*
 * Builds a summary object from a JSON object. The constructor reads the top-level comment, the
 * maximum colour and two image fields. It then turns each entry of the details array into an
 * ICVNElement and appends it to arrayOfElements in array order. Every key is read in its own try
 * block, so a missing or mistyped key only leaves that one field at its default instead of
 * aborting the whole parse.
 */
package fr.caldarix.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICVN
{
    private String commentaire;
    private int couleurMax;
    private ArrayList<ICVNElement> arrayOfElements;
    private String image;
    private String imageMiniature;

    public ICVN(JSONObject json)
    {
        // Created before any parsing, so getArrayOfElements returns an empty list rather than null
        // when details is absent.
        arrayOfElements = new ArrayList<>();

        try
        {
            // Because the exceptions are swallowed, an absent commentaire stays null, and an
            // absent couleur_max below stays 0.
            commentaire = json.getString("commentaire");
        }
        catch (JSONException e)
        { }

        try
        {
            couleurMax = json.getInt("couleur_max");
        }
        catch (JSONException e)
        { }

        try
        {
            image = json.getString("image");
        }
        catch (JSONException e)
        { }

        try
        {
            imageMiniature = json.getString("image_miniature");
        }
        catch (JSONException e)
        { }

        JSONArray jsArrayDetails = null;

        try
        {
            jsArrayDetails = json.getJSONArray("details");
        }
        catch (JSONException e)
        { }

        // A missing or non-array details key leaves jsArrayDetails null, so the list simply stays
        // empty.
        if (jsArrayDetails != null)
        {
            for (int i = 0; i < jsArrayDetails.length(); i++)
            {
                JSONObject jsDetail = null;

                try
                {
                    // Reads the entry from json again rather than from jsArrayDetails; both refer
                    // to the same details array, so the result is the same.
                    jsDetail = (JSONObject) json.getJSONArray("details").get(i);
                }
                catch (JSONException e)
                { }

                // Each detail field falls back to its own default when its key is missing: colour
                // 0, name and preposition empty, number the string "0", and types_vigi_dpt null.
                ICVNElement vn = new ICVNElement();

                try
                {
                    vn.setCouleurDept(jsDetail.getInt("couleur_dpt"));
                }
                catch (JSONException e)
                {
                    vn.setCouleurDept(0);
                }

                try
                {
                    vn.setNomDept(jsDetail.getString("nom_dpt"));
                }
                catch (JSONException e)
                {
                    vn.setNomDept("");
                }

                try
                {
                    vn.setNumeroDept(jsDetail.getString("numero_dpt"));
                }
                catch (JSONException e)
                {
                    vn.setNumeroDept("0");
                }

                try
                {
                    vn.setPrepositionDept(jsDetail.getString("preposition_dpt"));
                }
                catch (JSONException e)
                {
                    vn.setPrepositionDept("");
                }

                try
                {
                    vn.setArrayOfTypesVigiDept(jsDetail.getJSONArray("types_vigi_dpt"));
                }
                catch (JSONException e)
                {
                    vn.setArrayOfTypesVigiDept(null);
                }

                // Added even when every field fell back, so the list holds one element per details
                // entry, in the same order.
                arrayOfElements.add(vn);
            }
        }
    }

    public String getCommentaire()
    {
        return commentaire;
    }

    public void setCommentaire(String commentaire)
    {
        this.commentaire = commentaire;
    }

    public int getCouleurMax()
    {
        return couleurMax;
    }

    public void setCouleurMax(int couleurMax)
    {
        this.couleurMax = couleurMax;
    }

    public ArrayList<ICVNElement> getArrayOfElements()
    {
        return arrayOfElements;
    }

    public void setArrayOfElements(ArrayList<ICVNElement> arrayOfElements)
    {
        this.arrayOfElements = arrayOfElements;
    }

    public String getImage()
    {
        return image;
    }

    public void setImage(String image)
    {
        this.image = image;
    }

    public String getImageMiniature()
    {
        return imageMiniature;
    }

    public void setImageMiniature(String imageMiniature)
    {
        this.imageMiniature = imageMiniature;
    }
}
