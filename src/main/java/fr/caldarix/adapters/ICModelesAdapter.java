/*
 * Lists models in one ListView with two row kinds: section headers naming a model category, and
 * model rows showing a name and a run label. Items are appended in display order through addItem
 * or addSectionHeaderItem. The indices of headers are recorded so getItemViewType can tell the
 * kinds apart, and getView inflates and binds the matching layout. ListView then hands back only
 * recycled views of the same kind.
 */
package fr.caldarix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.caldarix.R;
import fr.caldarix.models.ICModele;
import fr.caldarix.models.ICModeleZone;

import java.util.ArrayList;
import java.util.TreeSet;

public class ICModelesAdapter extends BaseAdapter {

    private ArrayList<ICModele> mData = new ArrayList<ICModele>();
    /**
     * Positions in mData that are headers. They stay valid because items are only appended, never
     * removed or reordered.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    private LayoutInflater mInflater;

    private Context context;

    private final static int TYPE_ITEM = 0;
    private final static int TYPE_SEPARATOR = 1;

    public ICModelesAdapter(Context context) {

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = context;

    }

    public void addItem(final ICModele item) {

        mData.add(item);

        notifyDataSetChanged();

    }

    public void addSectionHeaderItem(final ICModele item) {

        mData.add(item);

        // The header's index is mData.size() - 1, read right after the add. A header added as the
        // third item is recorded as position 2.
        sectionHeader.add(mData.size() - 1);

        notifyDataSetChanged();

    }

    @Override
    public int getItemViewType(int position) {

        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;

    }

    @Override
    public int getViewTypeCount() {

        // Must equal the number of distinct values getItemViewType returns. ListView recycles
        // views per type, which is why the holder in a reused view's tag always has the fields its
        // type needs.
        return 2;

    }

    @Override
    public int getCount() {

        return mData.size();

    }

    @Override
    public ICModele getItem(int position) {

        return mData.get(position);

    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, since items are never reordered.
        return position;

    }

    public static class ViewHolder {

        public TextView nomTextView;
        public TextView runTextView;

        public TextView titreTextView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        int type = getItemViewType(position);

        if (convertView == null) {

            holder = new ViewHolder();

            switch (type) {

                case TYPE_ITEM:

                    convertView = mInflater.inflate(R.layout.row_modele, null);

                    holder.nomTextView = (TextView)convertView.findViewById(R.id.nomTextView);
                    holder.runTextView = (TextView)convertView.findViewById(R.id.runTextView);

                    break;

                case TYPE_SEPARATOR:

                    convertView = mInflater.inflate(R.layout.section_modele, null);

                    holder.titreTextView = (TextView)convertView.findViewById(R.id.titreTextView);

                    break;

            }

            // Only the fields for this row's type are set. The other holder fields stay null.
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder)convertView.getTag();

        }

        switch (type) {

            case TYPE_ITEM:

                holder.nomTextView.setText(mData.get(position).getNom());

                // Only the first zone is shown: its current run followed by "Z", with its colour
                // as background.
                if(mData.get(position).getArrayOfZones().size() > 0){

                    ICModeleZone modeleZone = (ICModeleZone) mData.get(position).getArrayOfZones().get(0);

                    holder.runTextView.setText(modeleZone.getRunCourant() + "Z");

                    // Color.parseColor throws IllegalArgumentException on an unparsable colour.
                    // That exception is caught, and the background keeps whatever it had before.
                    try{
                        holder.runTextView.setBackgroundColor(Color.parseColor(modeleZone.getCouleur()));
                    }
                    catch(Exception ex){

                    }

                }
                else{
                    // The label is cleared and the background made transparent, so a recycled row
                    // shows no run from an earlier model.
                    holder.runTextView.setText("");
                    holder.runTextView.setBackgroundColor(Color.TRANSPARENT);
                }

                break;

            case TYPE_SEPARATOR:

                // The header's type string picks the title: "determinist" and "ensemblist" have
                // their own strings, and any other value falls back to R.string.autres.
                if(mData.get(position).getType().equals("determinist")){
                    holder.titreTextView.setText(context.getString(R.string.modeles_deterministes));
                }
                else if(mData.get(position).getType().equals("ensemblist")){
                    holder.titreTextView.setText(context.getString(R.string.modeles_ensemblistes));
                }
                else{
                    holder.titreTextView.setText(context.getString(R.string.autres));
                }

                break;

        }

        return convertView;
    }

}
