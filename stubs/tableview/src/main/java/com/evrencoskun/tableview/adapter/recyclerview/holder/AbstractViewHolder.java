/*
 * Stand-in for TableView's AbstractViewHolder (com.evrencoskun TableView is not served here): the view
 * holder of a column header, a row header or a cell.
 */
package com.evrencoskun.tableview.adapter.recyclerview.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {

	public AbstractViewHolder(View itemView) {
		super(itemView);
	}
}
