/*
 * Runs a settings screen where six category buttons pick one filtering category and a
 * single-choice list shows that category's options. Tapping an option rewrites that category's
 * entry in the shared Globals.filteringOptions string and saves it through SettingsGlobals.
 * onCreate seeds that string if it is empty, wires the buttons, builds the list, then fills it.
 * The options list is shared by displayFilteringOptions, the adapter and the click handler, so it
 * must be refilled before the list redraws. The checked row is always recomputed from the stored
 * string by getFilteringOptionId.
 */
package image.pro;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;

public class Settings extends SherlockActivity {

	/**
	 * Order matters: index c drives topButton(c+1) and highlight(c+1). topButtonClicked and
	 * setSelectedCategory handle only six entries.
	 */
	private static String[] filteringCategory = {
        "size", "shape", "color", "style", "people", "filter"
    };
	
    // Each category maps to "value:label" entries separated by "::"
    private static final HashMap<String, String> filteringOptions = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
    { 
		// The part before the single colon is the stored value and the part after is the label, so
		// ":any size" stores an empty value while "imagesize-small:small" stores
		// "imagesize-small".
		put("size",  ":any size::imagesize-small:small::imagesize-medium:medium::imagesize-large:large::imagesize-wallpaper:wallpaper");
		put("shape", ":any layout::aspect-square:square::aspect-wide:wide::aspect-tall:tall");
		put("color", ":any color::color-bw:black and white::color-color:full colors");
		put("style", ":any style::photo-photo:photograph::photo-graphics:illustration");
		put("people", ":any type::face-face:just faces::face-portrait:head & shoulders::face-nonportrait:other");
		put("filter", "off:no filtering::demote:moderate filtering::strict:strict filtering");
    }};

	/**
	 * Holds the raw "value:label" entries of the current category; the adapter and the click
	 * handler both index it by list position.
	 */
	private ArrayList<String> options = new ArrayList<String>();
	/**
	 * Index into filteringCategory of the category whose options are shown.
	 */
	int currentCategory = 0;
	private OptionsListAdapter adapter = null;
	private ListView categoryList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		// Runs before the list is built so getFilteringOptionId sees seeded values when it picks
		// the first checked row.
		initializeFilteringOptions();
		
		initializeTopButtons();
		prepareFilteringList();
		displayFilteringOptions(currentCategory);
		
	    Button doneButton = (Button)this.findViewById(R.id.doneButton);
	    doneButton.setOnClickListener(new View.OnClickListener() {	
		public void onClick(View v) {
			finish();
		}
	    });
	}

	@SuppressWarnings("deprecation")
	private void initializeTopButtons() {
		for (int c = 0;  c < filteringCategory.length; c++) {
			String buttonName = "topButton" + (c+1);
			try {
				// Looks up the R.id field named topButtonN by reflection; if the field or view is
				// missing the exception is swallowed and that category simply gets no button.
				int buttonId = R.id.class.getField(buttonName).getInt(null);
				Button b = (Button) findViewById(buttonId);
				if (b != null) {
					b.setText(filteringCategory[c]);
					b.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					Settings.this.topButtonClicked(v);
				}
					    });
				}
			} catch (Exception e) {}
		}
		setSelectedCategory(currentCategory);
	}

	private void topButtonClicked(View v) {
		int buttonIndex = -1;
		// Maps the clicked view back to a category index; any other id leaves -1 and the click is
		// ignored.
		if (v.getId() == R.id.topButton1) buttonIndex = 0;
		else if (v.getId() == R.id.topButton2) buttonIndex = 1;
		else if (v.getId() == R.id.topButton3) buttonIndex = 2;
		else if (v.getId() == R.id.topButton4) buttonIndex = 3;
		else if (v.getId() == R.id.topButton5) buttonIndex = 4;
		else if (v.getId() == R.id.topButton6) buttonIndex = 5;
		if (buttonIndex >= 0) {
			currentCategory = buttonIndex;
			displayFilteringOptions(buttonIndex);
			setSelectedCategory(buttonIndex);	
			if (categoryList != null) {
				// The list now holds another category's entries, so the stored choice for that
				// category is checked again.
				int checkedFilterId = getFilteringOptionId(currentCategory);
				categoryList.setItemChecked(checkedFilterId, true);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void setSelectedCategory(int categoryIndex) {
		// Fixed to six slots; slot i corresponds to category index i-1, so category 0 lights
		// highlight1.
		for (int i=1; i<=6; i++) {
			setHighlight(i, i == (categoryIndex+1));
		}
	}

	@SuppressWarnings("deprecation")
	private void setHighlight(int index, boolean active) {
		String highlightName = "highlight" + index;
		String buttonName = "topButton" + index;
		Field highlightField, buttonField;
		try {
			highlightField = R.id.class.getField(highlightName);
			buttonField = R.id.class.getField(buttonName);
		} catch (Exception e) {
			return;
		}
		try {
			int highlightId = highlightField.getInt(null);
			int buttonId = buttonField.getInt(null);
			View v = findViewById(highlightId);
			Button b = (Button) findViewById(buttonId);
			if (v != null && b != null) {
				if (active) {
					// The selected category gets a blue bar and black text; all others get a
					// transparent bar and grey text.
					v.setBackgroundColor(Color.rgb(51, 181, 229));
					b.setTextColor(Color.BLACK);
				} else {
					v.setBackgroundColor(Color.TRANSPARENT);
					b.setTextColor(Color.rgb(85, 85, 85));
				}
			}
		} catch (Exception e) {}
	}

	private void displayFilteringOptions(int categoryIndex) {
		// An out-of-range index leaves the previous options in place, but the adapter is still
		// told to redraw.
		if (categoryIndex < filteringCategory.length) {
			String category = filteringCategory[categoryIndex];
			options.clear();
			for (String option: Settings.filteringOptions.get(category).split("::")) {
				options.add(option);
			}
		}
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi") 
	public void prepareFilteringList () {
		categoryList = (ListView) this.findViewById(R.id.filteringList);
		categoryList.setFastScrollEnabled(true);
		adapter  = new OptionsListAdapter();
		categoryList.setAdapter(adapter);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String category = Settings.filteringCategory [currentCategory];
				// Takes the stored value from the entry: "off:no filtering" gives "off", and ":any
				// size" gives an empty string.
				String value = Settings.this.options.get(position).split(":")[0];
				setFilteringOption(category, value);
			}
		});
		categoryList.setClickable(true);
		categoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int checkedFilterId = getFilteringOptionId(currentCategory);
		categoryList.setItemChecked(checkedFilterId, true);
	}
	
	@SuppressLint("DefaultLocale")
	private void setFilteringOption(String category, String value) {
		String newOptions = "";
		// Rebuilds the whole string, replacing only the record whose name matches the category and
		// dropping records without "="; a category not already present is not added. For
		// "size=~shape=" with size set to "imagesize-large" the result is
		// "size=imagesize-large~shape=".
		for (String record: Globals.filteringOptions.split("~")) {
			if (record.contains("=")) {
			    String [] nv = record.split("=");
				if (newOptions.length() > 0) newOptions += "~";
				if (nv[0].equalsIgnoreCase(category)) {
					newOptions += category + "=" + value;
				} else {
					newOptions += record;
				}
			}
		}
		Globals.filteringOptions = newOptions;
		SettingsGlobals.saveFilteringOptions(this);
	}

	@SuppressLint("DefaultLocale")
	private int getFilteringOptionId(int categoryIndex) {
		// An invalid index falls back to row 0, the first option.
		if (categoryIndex < 0 || categoryIndex >= filteringCategory.length) return 0;
		String category = filteringCategory [categoryIndex];
		String [] categoryOptions = Settings.filteringOptions.get(category).split("::");
		if (categoryOptions.length < 1) return 0;
		int optionId = 0;
		// For the matching record, picks the option whose value equals the stored one, ignoring
		// case; "filter=strict" gives row 2, and "shape=" matches the empty value of ":any layout"
		// at row 0. With no match the result stays 0.
		for (String record: Globals.filteringOptions.split("~")) {
			if (record.contains("=")) {
				 String [] cat_nv = record.split("=");
				 String cat_name = cat_nv[0];
				 String cat_filter = "";
				 if (cat_nv.length > 1) cat_filter = cat_nv[1];
				if (cat_name.equalsIgnoreCase(category)) {
					for (int j = 0; j < categoryOptions.length; j++) {
						if (categoryOptions[j].split(":")[0].equalsIgnoreCase(cat_filter)) optionId = j;
					}
				}
			}
		}
		return optionId;
	}

	private void initializeFilteringOptions() {
		// Existing choices are kept; seeding happens only when nothing has been set.
		if (Globals.filteringOptions.length() > 0) return;

		Globals.filteringOptions = "";
		for (int i=0; i< filteringCategory.length; i++) {
			if (i > 0) Globals.filteringOptions += "~";
			String category = filteringCategory [i];
			Globals.filteringOptions += category + "=";
			String [] categoryOptions = Settings.filteringOptions.get(category).split("::");
			// Uses the first option's value as default, which is empty for most categories, giving
			// "size=~shape=~color=~style=~people=~filter=off".
			String defaultValue = categoryOptions[0].split(":")[0];
			Globals.filteringOptions += (categoryOptions.length > 0 ? defaultValue : "");
		}
	    SettingsGlobals.saveFilteringOptions(this);	
	}


public class OptionsListAdapter extends BaseAdapter {
	public int getCount() {
		return options.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a row only when the list has none to recycle; either way bindView sets its
		// text.
		if (convertView == null) {
                convertView = newView(position, parent);
        }

        bindView(position, convertView);

        return (convertView);
	}

	private View newView(int position, ViewGroup parent) {
        // A platform checkable row layout, so the list's single-choice mode can show the checked
        // option.
        return (getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
	}

	private void bindView(int position, View row) {
		String value = "";
		String [] nv = options.get(position).split(":");
		// Only entries that split into exactly two parts get a label; ":any color" splits into an
		// empty value and "any color", so the label still shows.
		if (nv.length == 2) value = nv [1]; 
		TextView text = (TextView) row.findViewById(android.R.id.text1);
		text.setText (value);
	}
}

}
