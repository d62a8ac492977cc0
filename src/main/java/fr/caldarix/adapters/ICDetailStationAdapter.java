/*
 * Displays a scrollable table of station data through the TableView library, which calls each
 * onCreate…ViewHolder method to inflate a layout and each onBind… method to fill it. Column
 * headers show one or two time labels, row headers show a parameter name, and each cell shows one
 * of three layouts chosen by its type: plain text over a colour swatch, a drawable picked from a
 * numeric value, or a remote pictogram. Every view-type method returns 0, so each kind of view has
 * exactly one holder class. The constructor configures the shared ImageLoader singleton that loads
 * the pictograms.
 */
package fr.caldarix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.R;
import fr.caldarix.tableview.Cell;
import fr.caldarix.tableview.ColumnHeader;
import fr.caldarix.tableview.RowHeader;
import fr.caldarix.utils.ICUtils;

public class ICDetailStationAdapter extends AbstractTableAdapter<ColumnHeader,RowHeader,Cell> {

    private Context context;

    /**
     * Singleton from ImageLoader.getInstance(), configured in the constructor and used only for
     * "picto" cells.
     */
    private ImageLoader imageLoader;

    public ICDetailStationAdapter(Context context) {

        super(context);

        this.context = context;

        // Images are cached on disc, scaled to the target view size and decoded as RGB_565, which
        // uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The disc cache limit is 100 * 1024 * 1024 = 104,857,600 bytes. WeakMemoryCache holds
        // bitmaps through weak references, so the garbage collector can reclaim them.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(displayOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

    }

    @Override
    public AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType) {

        // The view is inflated against the parent so the parent's layout params apply, but it is
        // not attached, because RecyclerView attaches holder views itself.
        View layout = LayoutInflater.from(context).inflate(R.layout.table_view_cell_layout, parent, false);

        return new MyCellViewHolder(layout);

    }

    @Override
    public void onBindCellViewHolder(AbstractViewHolder holder, Object cellItemModel, int columnPosition, int rowPosition) {

        // Both casts hold because getCellItemViewType always returns 0, so every cell holder comes
        // from onCreateCellViewHolder.
        final Cell cell = (Cell) cellItemModel;

        MyCellViewHolder myHolder = (MyCellViewHolder) holder;

        myHolder.valueTextView.setText(cell.getValue());
        myHolder.valueColorView.setBackgroundColor(cell.getColor());
        // Both optional layouts are hidden before branching because holders are recycled across
        // cells of every type. Without this, a text cell could keep the icon or pictogram of a
        // cell bound earlier.
        myHolder.rlVentDirectionLayout.setVisibility(View.GONE);
        myHolder.pictoLayout.setVisibility(View.GONE);

        if(cell.getType().equals("vent_direction")){

            myHolder.rlVentDirectionLayout.setVisibility(View.VISIBLE);
            myHolder.valueTextLayout.setVisibility(View.GONE);

            // The literal "-99999" shows the text view and hides the image. Any other value must
            // parse as a double, or Double.parseDouble throws NumberFormatException.
            if(!cell.getValue().equals("-99999")) {

                myHolder.valueVentTextView.setVisibility(View.GONE);

                myHolder.ventDirImageView.setVisibility(View.VISIBLE);
                // ICUtils.getDirVentForDegres turns the number into a drawable name. getIdentifier
                // then resolves that name in this package at runtime, and returns 0 when no
                // drawable has it.
                myHolder.ventDirImageView.setImageResource(context.getResources().getIdentifier(ICUtils.getDirVentForDegres(Double.parseDouble(cell.getValue())), "drawable", context.getPackageName()));

            }
            else{

                myHolder.valueVentTextView.setVisibility(View.VISIBLE);
                myHolder.ventDirImageView.setVisibility(View.GONE);

            }

        }
        else if(cell.getType().equals("picto")){

            myHolder.pictoLayout.setVisibility(View.VISIBLE);
            myHolder.valueTextLayout.setVisibility(View.GONE);

            // The cell value is used as the image URI and loads asynchronously with the default
            // options set in the constructor.
            imageLoader.displayImage(cell.getValue(), myHolder.pictoImageView);

        }
        else{

            // This branch restores valueTextLayout, which the other two branches hide, so a holder
            // reused from a "vent_direction" or "picto" cell shows its text again.
            myHolder.rlVentDirectionLayout.setVisibility(View.GONE);
            myHolder.pictoLayout.setVisibility(View.GONE);
            myHolder.valueTextLayout.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType) {

        View layout = LayoutInflater.from(context).inflate(R.layout.table_view_column_header_layout, parent, false);

        return new MyColumnHeaderViewHolder(layout);

    }

    @Override
    public void onBindColumnHeaderViewHolder(AbstractViewHolder holder, Object columnHeaderItemModel, int columnPosition) {

        ColumnHeader columnHeader = (ColumnHeader) columnHeaderItemModel;

        MyColumnHeaderViewHolder myHolder = (MyColumnHeaderViewHolder) holder;

        // The first label is always shown. The second is shown only when it is non-null and
        // non-empty.
        myHolder.heureValueTextView.setText(columnHeader.getDateValue1());

        if((columnHeader.getDateValue2() != null) && (columnHeader.getDateValue2().length() > 0)){

            myHolder.heureValue2TextView.setText(columnHeader.getDateValue2());
            myHolder.heureValue2TextView.setVisibility(View.VISIBLE);

        }
        else{

            // The text is still set while hidden, so a recycled header never keeps the previous
            // column's second label.
            myHolder.heureValue2TextView.setText(columnHeader.getDateValue2());
            myHolder.heureValue2TextView.setVisibility(View.GONE);

        }

    }

    @Override
    public AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType) {

        View layout = LayoutInflater.from(context).inflate(R.layout.table_view_row_header_layout, parent, false);

        return new MyRowHeaderViewHolder(layout);

    }

    @Override
    public void onBindRowHeaderViewHolder(AbstractViewHolder holder, Object rowHeaderItemModel, int rowPosition) {

        RowHeader rowHeader = (RowHeader) rowHeaderItemModel;

        MyRowHeaderViewHolder myHolder = (MyRowHeaderViewHolder) holder;

        myHolder.paramTextView.setText(rowHeader.getParam());

    }

    @Override
    public View onCreateCornerView() {
        // No parent is passed, so the root layout params declared in the XML are not applied.
        View corner = LayoutInflater.from(context).inflate(R.layout.table_view_corner_layout,null);
        return corner;
    }

    /**
     * All three view-type methods return the single type 0. The casts in the bind methods rely on
     * this.
     */
    @Override
    public int getColumnHeaderItemViewType(int columnPosition) {
        return 0;
    }

    @Override
    public int getRowHeaderItemViewType(int rowPosition) {
        return 0;
    }

    @Override
    public int getCellItemViewType(int columnPosition) {
        return 0;
    }

    /**
     * Cell View Holder
     */
    class MyCellViewHolder extends AbstractViewHolder {
        public final TextView valueTextView;
        public final View valueColorView;
        public final LinearLayout valueTextLayout;
        public final RelativeLayout rlVentDirectionLayout;
        public final ImageView ventDirImageView;
        public final TextView valueVentTextView;
        public final RelativeLayout pictoLayout;
        public final ImageView pictoImageView;

        public MyCellViewHolder(View itemView) {
            super(itemView);
            valueTextView = (TextView) itemView.findViewById(R.id.valueTextView);
            valueColorView = (View) itemView.findViewById(R.id.valueColorView);
            valueTextLayout = (LinearLayout) itemView.findViewById(R.id.valueTextLayout);
            rlVentDirectionLayout = (RelativeLayout) itemView.findViewById(R.id.rlVentDirectionLayout);
            ventDirImageView = (ImageView) itemView.findViewById(R.id.ventDirImageView);
            valueVentTextView = (TextView) itemView.findViewById(R.id.valueVentTextView);
            pictoLayout = (RelativeLayout) itemView.findViewById(R.id.pictoLayout);
            pictoImageView = (ImageView) itemView.findViewById(R.id.pictoImageView);

            // Each new cell holder loads the font from assets, and only the value text uses it.
            valueTextView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/exo-regular.ttf"));

        }
    }

    /**
     * Column Header View Holder
     */
    class MyColumnHeaderViewHolder extends AbstractViewHolder {
        public final TextView heureValueTextView;
        public final TextView heureValue2TextView;

        public MyColumnHeaderViewHolder(View itemView) {
            super(itemView);
            heureValueTextView = (TextView) itemView.findViewById(R.id.heureValueTextView);
            heureValue2TextView = (TextView) itemView.findViewById(R.id.heureValue2TextView);

            // One Typeface instance is shared by both labels of the header.
            Typeface typefaceHeure = Typeface.createFromAsset(context.getAssets(), "fonts/exo-regular.ttf");

            heureValueTextView.setTypeface(typefaceHeure);
            heureValue2TextView.setTypeface(typefaceHeure);

        }
    }

    /**
     * Row Header View Holder
     */
    class MyRowHeaderViewHolder extends AbstractViewHolder {
        public final TextView paramTextView;

        public MyRowHeaderViewHolder(View itemView) {
            super(itemView);
            paramTextView = (TextView) itemView.findViewById(R.id.paramTextView);
        }
    }
}
