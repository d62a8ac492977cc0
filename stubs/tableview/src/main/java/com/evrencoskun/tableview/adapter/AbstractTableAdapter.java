/*
 * Stand-in for TableView's AbstractTableAdapter (com.evrencoskun TableView is not served here): holds
 * the column headers, row headers and rows of cells of a TableView and makes and binds their views.
 * The bind methods take the items as Object, as the app's adapter overrides them.
 */
package com.evrencoskun.tableview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTableAdapter<CH, RH, C> {

	private List<CH> columnHeaderItems = new ArrayList<>();
	private List<RH> rowHeaderItems = new ArrayList<>();
	private List<List<C>> cellItems = new ArrayList<>();
	private TableView tableView;

	public AbstractTableAdapter(Context context) {
	}

	/**
	 * Called by TableView.setAdapter.
	 */
	public void setTableView(TableView tableView) {
		this.tableView = tableView;
	}

	/**
	 * cellItems holds one list per row, each with one cell per column. A null list counts as empty.
	 * The table shows the new items at once.
	 */
	public void setAllItems(List<CH> columnHeaderItems, List<RH> rowHeaderItems, List<List<C>> cellItems) {
		this.columnHeaderItems = columnHeaderItems != null ? new ArrayList<>(columnHeaderItems) : new ArrayList<CH>();
		this.rowHeaderItems = rowHeaderItems != null ? new ArrayList<>(rowHeaderItems) : new ArrayList<RH>();
		this.cellItems = cellItems != null ? new ArrayList<>(cellItems) : new ArrayList<List<C>>();
		if (tableView != null) {
			tableView.onItemsChanged();
		}
	}

	public int getColumnHeaderItemCount() {
		return columnHeaderItems.size();
	}

	public int getRowHeaderItemCount() {
		return rowHeaderItems.size();
	}

	public CH getColumnHeaderItem(int columnPosition) {
		return columnHeaderItems.get(columnPosition);
	}

	public RH getRowHeaderItem(int rowPosition) {
		return rowHeaderItems.get(rowPosition);
	}

	/**
	 * The cells of a row; empty when the row has none.
	 */
	public List<C> getCellRowItems(int rowPosition) {
		if (rowPosition >= cellItems.size() || cellItems.get(rowPosition) == null) {
			return new ArrayList<>();
		}
		return cellItems.get(rowPosition);
	}

	public C getCellItem(int columnPosition, int rowPosition) {
		return getCellRowItems(rowPosition).get(columnPosition);
	}

	public abstract AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindCellViewHolder(AbstractViewHolder holder, Object cellItemModel, int columnPosition, int rowPosition);

	public abstract AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindColumnHeaderViewHolder(AbstractViewHolder holder, Object columnHeaderItemModel, int columnPosition);

	public abstract AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindRowHeaderViewHolder(AbstractViewHolder holder, Object rowHeaderItemModel, int rowPosition);

	/**
	 * The view in the top-left corner, above the row headers and left of the column headers.
	 */
	public abstract View onCreateCornerView();

	public abstract int getColumnHeaderItemViewType(int columnPosition);

	public abstract int getRowHeaderItemViewType(int rowPosition);

	public abstract int getCellItemViewType(int columnPosition);
}
