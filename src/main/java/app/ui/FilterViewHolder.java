/*
 * Holds a header row with a filter label and a pair of list/grid toggle buttons, and reports mode
 * switches to a FilterListener. The two buttons act as a radio pair through their selected state:
 * showList and showGrid each select one button and deselect the other before notifying the
 * listener. Opening search forces list mode. Closing search reverts to list mode unless the user
 * switched mode while search was open, and the active and modeChanged flags carry that between the
 * two calls.
 */
package app.ui;

import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elbenia.obvovan.R;

public class FilterViewHolder extends RecyclerView.ViewHolder {
	
	private TextView filterText;
	private ImageView listButton;
	private ImageView gridButton;
	
	/**
	 * True between onSearchOpen and onSearchClose; a button click marks modeChanged only while
	 * this is set.
	 */
	private boolean active;

	/**
	 * Set only when the user switches mode while active, so onSearchClose keeps that choice instead
	 * of reverting to list.
	 */
	private boolean modeChanged;

	private FilterListener listener;
	
	public FilterViewHolder(View itemView) {
		super(itemView);
		
		active = false;
		
		filterText = (TextView) itemView.findViewById(R.id.filter_text);
		listButton = (ImageView) itemView.findViewById(R.id.button_list);
		gridButton = (ImageView) itemView.findViewById(R.id.button_grid);
		
		initButtons();
	}
	
	private void initButtons() {
		// Sets the starting grid selection directly instead of through showGrid, so no listener
		// callback fires at construction.
		gridButton.setSelected(true);
		listButton.setSelected(false);
		
		gridButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the button that is already selected does nothing, so the listener hears
				// only about real mode changes.
				if(!gridButton.isSelected())
				{
					showGrid();
					
					if(active)
						modeChanged = true;					
				}
			}
			
		});
		
		listButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!listButton.isSelected())
				{
					showList();
					
					if(active)
						modeChanged = true;					
				}
			}
			
		});
	}
	
	/**
	 * Requires setListener to have run first. The label text is left unchanged when getText
	 * returns null, while the typeface is applied either way.
	 */
	public void bindFilter() {
		if( listener.getText() != null)
			filterText.setText(listener.getText());
		
		filterText.setTypeface(listener.getTypeface());	
	}
	
	/**
	 * Reverts to list mode unless the user picked a mode since the last onSearchOpen.
	 */
	public void onSearchClose() {
		active = false;
		
		if(!modeChanged)
			showList();
	}
	
	/**
	 * Opening search starts in list mode and clears any earlier user choice.
	 */
	public void onSearchOpen() {
		active = true;
		modeChanged = false;
		
		showList();
	}

	private void showList() {
		gridButton.setSelected(false);
		listButton.setSelected(true);
		
		if(listener != null)
			listener.onListSelected();
	}

	private void showGrid() {
		gridButton.setSelected(true);
		listButton.setSelected(false);
		
		if(listener != null)
			listener.onGridSelected();
	}
	
	public void setListener(FilterListener listener) {
		this.listener = listener;
	}
	
	public interface FilterListener{
		public String getText();
		
		public Typeface getTypeface();
		
		public void onGridSelected();
		
		public void onListSelected();
	}
}
