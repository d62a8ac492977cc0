/*
 * Stand-in for com.evrencoskun TableView (not served here): a table laid out from an
 * AbstractTableAdapter. The top line holds the corner view and the column headers; below, a vertical
 * RecyclerView holds one line per row: its row header, then its cells. The column headers and the
 * cells of every row scroll sideways together; the row headers and the corner stay in place.
 * Column widths are the widest of the header and the cells bound so far, unless setHasFixedWidth(true)
 * keeps each view's own width; the row header column is as wide as the widest row header or corner.
 */
package com.evrencoskun.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

import java.util.ArrayList;
import java.util.List;

public class TableView extends FrameLayout {

	/** Key of the row header column in the width table. */
	private static final int ROW_HEADER_COLUMN = -1;

	private final FrameLayout cornerContainer;
	private final LinearLayout columnHeaderLine;
	private final RecyclerView rowsView;
	private final List<SyncScrollView> scrollViews = new ArrayList<>();
	private final List<AbstractViewHolder> columnHeaderHolders = new ArrayList<>();
	private final List<Integer> columnHeaderTypes = new ArrayList<>();
	private final SparseIntArray widths = new SparseIntArray();

	private AbstractTableAdapter<?, ?, ?> adapter;
	private View cornerView;
	private boolean hasFixedWidth;
	private int scrollX;
	private boolean syncingScroll;

	public TableView(Context context) {
		this(context, null);
	}

	public TableView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TableView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout headerLine = new LinearLayout(context);
		headerLine.setOrientation(LinearLayout.HORIZONTAL);
		content.addView(headerLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		cornerContainer = new FrameLayout(context);
		headerLine.addView(cornerContainer, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		SyncScrollView headerScroll = new SyncScrollView(context);
		headerLine.addView(headerScroll, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		columnHeaderLine = new LinearLayout(context);
		columnHeaderLine.setOrientation(LinearLayout.HORIZONTAL);
		headerScroll.addView(columnHeaderLine, new HorizontalScrollView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		rowsView = new RecyclerView(context);
		rowsView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		content.addView(rowsView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	public void setAdapter(AbstractTableAdapter<?, ?, ?> tableAdapter) {
		if (adapter != null) {
			adapter.setTableView(null);
		}
		adapter = tableAdapter;
		cornerContainer.removeAllViews();
		cornerView = null;
		columnHeaderLine.removeAllViews();
		columnHeaderHolders.clear();
		columnHeaderTypes.clear();
		if (adapter == null) {
			rowsView.setAdapter(null);
			return;
		}
		adapter.setTableView(this);
		rowsView.setAdapter(new RowAdapter());
		onItemsChanged();
	}

	/**
	 * true: each header and cell keeps the width its own layout gives it; false (default): a
	 * column is as wide as its widest header or cell.
	 */
	public void setHasFixedWidth(boolean hasFixedWidth) {
		this.hasFixedWidth = hasFixedWidth;
	}

	/**
	 * Called by AbstractTableAdapter.setAllItems: shows the adapter's items.
	 */
	public void onItemsChanged() {
		widths.clear();
		if (adapter.getColumnHeaderItemCount() > 0 || adapter.getRowHeaderItemCount() > 0) {
			if (cornerView == null) {
				cornerView = adapter.onCreateCornerView();
				if (cornerView != null) {
					cornerContainer.addView(cornerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
			}
		}
		if (cornerView != null) {
			fitWidth(ROW_HEADER_COLUMN, cornerContainer, cornerView, false);
		}
		bindColumnHeaders();
		rowsView.getAdapter().notifyDataSetChanged();
	}

	private void bindColumnHeaders() {
		int count = adapter.getColumnHeaderItemCount();
		for (int column = 0; column < count; column++) {
			int type = adapter.getColumnHeaderItemViewType(column);
			if (column >= columnHeaderHolders.size() || columnHeaderTypes.get(column) != type) {
				FrameLayout container = new FrameLayout(getContext());
				AbstractViewHolder holder = adapter.onCreateColumnHeaderViewHolder(container, type);
				container.addView(holder.itemView);
				if (column < columnHeaderHolders.size()) {
					columnHeaderLine.removeViewAt(column);
					columnHeaderHolders.set(column, holder);
					columnHeaderTypes.set(column, type);
				} else {
					columnHeaderHolders.add(holder);
					columnHeaderTypes.add(type);
				}
				columnHeaderLine.addView(container, column, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			}
			AbstractViewHolder holder = columnHeaderHolders.get(column);
			adapter.onBindColumnHeaderViewHolder(holder, adapter.getColumnHeaderItem(column), column);
			fitWidth(column, (FrameLayout) holder.itemView.getParent(), holder.itemView, true);
		}
		while (columnHeaderHolders.size() > count) {
			int last = columnHeaderHolders.size() - 1;
			columnHeaderLine.removeViewAt(last);
			columnHeaderHolders.remove(last);
			columnHeaderTypes.remove(last);
		}
	}

	/**
	 * Gives the container of a view the width of its column. The column grows to the view's own
	 * width when that is wider, and the views already shown in the column follow.
	 */
	private void fitWidth(int key, FrameLayout container, View view, boolean dataColumn) {
		if (dataColumn && hasFixedWidth) {
			setWidth(container, LayoutParams.WRAP_CONTENT);
			return;
		}
		int natural = naturalWidth(view);
		if (natural > widths.get(key, 0)) {
			widths.put(key, natural);
			applyWidth(key);
		}
		setWidth(container, widths.get(key));
	}

	private void applyWidth(int key) {
		int width = widths.get(key);
		if (key == ROW_HEADER_COLUMN) {
			setWidth(cornerContainer, width);
		} else if (key < columnHeaderHolders.size()) {
			setWidth((View) columnHeaderHolders.get(key).itemView.getParent(), width);
		}
		for (int i = 0; i < rowsView.getChildCount(); i++) {
			RowHolder row = (RowHolder) rowsView.getChildViewHolder(rowsView.getChildAt(i));
			if (key == ROW_HEADER_COLUMN) {
				setWidth(row.rowHeaderContainer, width);
			} else if (key < row.cellHolders.size()) {
				setWidth((View) row.cellHolders.get(key).itemView.getParent(), width);
			}
		}
	}

	private static void setWidth(View view, int width) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null && params.width != width) {
			params.width = width;
			view.setLayoutParams(params);
		}
	}

	/**
	 * The width the view asks for by itself, margins included.
	 */
	private static int naturalWidth(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int widthSpec = params != null && params.width >= 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = params != null && params.height >= 0
				? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
		int margins = 0;
		if (params instanceof MarginLayoutParams) {
			margins = ((MarginLayoutParams) params).leftMargin + ((MarginLayoutParams) params).rightMargin;
		}
		return view.getMeasuredWidth() + margins;
	}

	/**
	 * One line of the table: the row header, then the row's cells in a sideways scroll view.
	 */
	private static class RowHolder extends RecyclerView.ViewHolder {
		final FrameLayout rowHeaderContainer;
		final LinearLayout cellLine;
		final AbstractViewHolder rowHeader;
		final List<AbstractViewHolder> cellHolders = new ArrayList<>();
		final List<Integer> cellTypes = new ArrayList<>();

		RowHolder(LinearLayout line, FrameLayout rowHeaderContainer, AbstractViewHolder rowHeader, LinearLayout cellLine) {
			super(line);
			this.rowHeaderContainer = rowHeaderContainer;
			this.rowHeader = rowHeader;
			this.cellLine = cellLine;
		}
	}

	private class RowAdapter extends RecyclerView.Adapter<RowHolder> {

		@Override
		public int getItemCount() {
			return adapter.getRowHeaderItemCount();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getRowHeaderItemViewType(position);
		}

		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			LinearLayout line = new LinearLayout(context);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			FrameLayout rowHeaderContainer = new FrameLayout(context);
			AbstractViewHolder rowHeader = adapter.onCreateRowHeaderViewHolder(rowHeaderContainer, viewType);
			rowHeaderContainer.addView(rowHeader.itemView);
			line.addView(rowHeaderContainer, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			SyncScrollView scroll = new SyncScrollView(context);
			line.addView(scroll, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
			LinearLayout cellLine = new LinearLayout(context);
			cellLine.setOrientation(LinearLayout.HORIZONTAL);
			scroll.addView(cellLine, new HorizontalScrollView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			return new RowHolder(line, rowHeaderContainer, rowHeader, cellLine);
		}

		@Override
		public void onBindViewHolder(RowHolder row, int position) {
			adapter.onBindRowHeaderViewHolder(row.rowHeader, adapter.getRowHeaderItem(position), position);
			fitWidth(ROW_HEADER_COLUMN, row.rowHeaderContainer, row.rowHeader.itemView, false);
			int count = adapter.getCellRowItems(position).size();
			for (int column = 0; column < count; column++) {
				int type = adapter.getCellItemViewType(column);
				if (column >= row.cellHolders.size() || row.cellTypes.get(column) != type) {
					FrameLayout container = new FrameLayout(row.itemView.getContext());
					AbstractViewHolder holder = adapter.onCreateCellViewHolder(container, type);
					container.addView(holder.itemView);
					if (column < row.cellHolders.size()) {
						row.cellLine.removeViewAt(column);
						row.cellHolders.set(column, holder);
						row.cellTypes.set(column, type);
					} else {
						row.cellHolders.add(holder);
						row.cellTypes.add(type);
					}
					row.cellLine.addView(container, column, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				}
				AbstractViewHolder holder = row.cellHolders.get(column);
				adapter.onBindCellViewHolder(holder, adapter.getCellItem(column, position), column, position);
				fitWidth(column, (FrameLayout) holder.itemView.getParent(), holder.itemView, true);
			}
			while (row.cellHolders.size() > count) {
				int last = row.cellHolders.size() - 1;
				row.cellLine.removeViewAt(last);
				row.cellHolders.remove(last);
				row.cellTypes.remove(last);
			}
		}
	}

	/**
	 * A sideways scroll view that moves all the others (column headers and every row) with it, and
	 * takes the table's scroll position when it is laid out.
	 */
	private class SyncScrollView extends HorizontalScrollView {

		SyncScrollView(Context context) {
			super(context);
			setHorizontalScrollBarEnabled(false);
			setOverScrollMode(OVER_SCROLL_NEVER);
			scrollViews.add(this);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			if (syncingScroll) {
				return;
			}
			syncingScroll = true;
			scrollX = l;
			for (SyncScrollView other : scrollViews) {
				if (other != this) {
					other.scrollTo(l, 0);
				}
			}
			syncingScroll = false;
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (getScrollX() != scrollX) {
				syncingScroll = true;
				scrollTo(scrollX, 0);
				syncingScroll = false;
			}
		}
	}
}
