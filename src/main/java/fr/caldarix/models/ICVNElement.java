/*
 * Holds one detail entry of the summary parsed by ICVN: colour, name, number, preposition and the
 * raw JSON array of type ids. getIdsVigi and getStringVigi both walk that array and accept each id
 * either as a numeric string or as an integer. getIdsVigi turns the ids into a comma-separated id
 * list, and getStringVigi turns them into a readable, localised label list. Both need
 * arrayOfTypesVigiDept set to a non-null array before they are called.
 */
package fr.caldarix.models;

import android.content.Context;

import fr.caldarix.R;

import org.json.JSONArray;
import org.json.JSONException;

public class ICVNElement
{
    private int couleurDept;
    private String nomDept;
    private String numeroDept;
    private String prepositionDept;
    /**
     * Kept as the raw JSONArray; ICVN sets it to null when types_vigi_dpt is missing.
     */
    private JSONArray arrayOfTypesVigiDept;

    /**
     * Joins every id with commas and no spaces. For example, ["1", 3] yields "1,3", and an empty
     * array yields the empty string.
     */
    public String getIdsVigi()
    {
        String idsVigi = "";
        boolean first = true;

        for (int i = 0; i < arrayOfTypesVigiDept.length(); i++)
        {
            try
            {
                int idVigi;

                // The producer may send ids as strings or as numbers, so both forms are normalised
                // to an int before use.
                if (arrayOfTypesVigiDept.get(i) instanceof String)
                    idVigi = Integer.parseInt((String) arrayOfTypesVigiDept.get(i));
                else
                    idVigi = (Integer) arrayOfTypesVigiDept.get(i);

                // The first flag puts a comma before every id except the first, so the result has
                // no leading separator.
                if (!first)
                {
                    idsVigi += "," + idVigi;
                }
                else
                {
                    idsVigi += idVigi;
                    first = false;
                }
            }
            catch (JSONException e)
            { }
        }

        return idsVigi;
    }

    /**
     * Maps ids 1 to 10 to string resources through the given Context, so the text follows the
     * app's current locale. For example, [3, 7] yields the vent_fort text followed by ", " and
     * then the neige text in lower case.
     */
    public String getStringVigi(Context context)
    {
        String typesVigi = "";
        boolean isFirst = true;

        for (int i = 0; i < arrayOfTypesVigiDept.length(); i++)
        {
            try
            {
                int idVigi;

                if (arrayOfTypesVigiDept.get(i) instanceof String)
                    idVigi = Integer.parseInt((String) arrayOfTypesVigiDept.get(i));
                else
                    idVigi = (Integer) arrayOfTypesVigiDept.get(i);

                // The first label keeps its resource casing to start the phrase; later labels are
                // lowercased and prefixed with ", ".
                if (isFirst)
                {
                    if (idVigi == 1)
                        typesVigi += context.getString(R.string.pluie_inondation);
                    else if (idVigi == 2)
                        typesVigi += context.getString(R.string.orages);
                    else if (idVigi == 3)
                        typesVigi += context.getString(R.string.vent_fort);
                    else if (idVigi == 4)
                        typesVigi += context.getString(R.string.pluie);
                    else if (idVigi == 5)
                        typesVigi += context.getString(R.string.froid);
                    else if (idVigi == 6)
                        typesVigi += context.getString(R.string.canicule);
                    else if (idVigi == 7)
                        typesVigi += context.getString(R.string.neige);
                    else if (idVigi == 8)
                        typesVigi += context.getString(R.string.avalanche);
                    else if (idVigi == 9)
                        typesVigi += context.getString(R.string.vagues_submersion);
                    else if (idVigi == 10)
                        typesVigi += context.getString(R.string.inondation);
                    else
                        typesVigi += "-";

                    // An unknown id still counts as the first entry, so "-" becomes the opening
                    // text.
                    isFirst = false;
                }
                else
                {
                    // Here an unknown id appends a bare "-" with no separator, so [2, 99] gives
                    // the orages text directly followed by "-".
                    if (idVigi == 1)
                        typesVigi += ", " + context.getString(R.string.pluie_inondation).toLowerCase();
                    else if (idVigi == 2)
                        typesVigi += ", " + context.getString(R.string.orages).toLowerCase();
                    else if (idVigi == 3)
                        typesVigi += ", " + context.getString(R.string.vent_fort).toLowerCase();
                    else if (idVigi == 4)
                        typesVigi += ", " + context.getString(R.string.pluie).toLowerCase();
                    else if (idVigi == 5)
                        typesVigi += ", " + context.getString(R.string.froid).toLowerCase();
                    else if (idVigi == 6)
                        typesVigi += ", " + context.getString(R.string.canicule).toLowerCase();
                    else if (idVigi == 7)
                        typesVigi += ", " + context.getString(R.string.neige).toLowerCase();
                    else if (idVigi == 8)
                        typesVigi += ", " + context.getString(R.string.avalanche).toLowerCase();
                    else if (idVigi == 9)
                        typesVigi += ", " + context.getString(R.string.vagues_submersion).toLowerCase();
                    else if (idVigi == 10)
                        typesVigi += ", " + context.getString(R.string.inondation).toLowerCase();
                    else
                        typesVigi += "-";
                }
            }
            catch (JSONException e)
            { }
        }

        // Returns the empty string when the array is empty.
        return typesVigi;
    }

    public int getCouleurDept()
    {
        return couleurDept;
    }

    public void setCouleurDept(int couleurDept)
    {
        this.couleurDept = couleurDept;
    }

    public String getNomDept()
    {
        return nomDept;
    }

    public void setNomDept(String nomDept)
    {
        this.nomDept = nomDept;
    }

    public String getNumeroDept()
    {
        return numeroDept;
    }

    public void setNumeroDept(String numeroDept)
    {
        this.numeroDept = numeroDept;
    }

    public String getPrepositionDept()
    {
        return prepositionDept;
    }

    public void setPrepositionDept(String prepositionDept)
    {
        this.prepositionDept = prepositionDept;
    }

    public JSONArray getArrayOfTypesVigiDept()
    {
        return arrayOfTypesVigiDept;
    }

    public void setArrayOfTypesVigiDept(JSONArray arrayOfTypesVigiDept)
    {
        // Both list-building methods read this array on every call, so replacing it changes their
        // next output.
        this.arrayOfTypesVigiDept = arrayOfTypesVigiDept;
    }
}
