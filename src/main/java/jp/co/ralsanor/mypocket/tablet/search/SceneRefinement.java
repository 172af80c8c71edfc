/*
 * Lets the user pick one human code and one pet code from two linked spinners, then opens
 * PhotoList with them as the search key. Both lists are loaded from string-array resources, with
 * the label and value arrays kept index-aligned. A selection in one spinner reloads the other
 * spinner's full arrays, removes at most one entry that may not be combined with the chosen value,
 * and reselects the other spinner's previous code in the shortened list. The OK button joins the
 * two codes; Cancel just closes the screen.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.list.PhotoList;

public class SceneRefinement extends RootActivity {
	/**
	 * Search flag and file-search flag come from the starting intent and are passed to PhotoList
	 * unchanged.
	 */
	private String mSearchFlag;
	private boolean mFromFileSearch;

	private String[] mHumanLabelList;
	private String[] mHumanValueList;
	private String[] mPetLabelList;
	private String[] mPetValueList;
	private Spinner mHumanSpinner;
	private ArrayAdapter<String> mHumanAdapter;
	private Spinner mPetSpinner;
	private ArrayAdapter<String> mPetAdapter;
	private String mHumanCode;
	private String mPetCode;
	/**
	 * Starting selections, applied in onCreate as indices into the unfiltered resource arrays;
	 * after that they track each spinner's current position.
	 */
	private int mHumanPosition = 2;
	private int mPetPosition = 1;
	
	private final String HUMAN_ZERO_CODE = "100";
	private final String PET_ZERO_CODE = "200";
	
	/**
	 * One listener serves both spinners and tells them apart by view id; any id other than
	 * spinner_human is treated as the pet spinner.
	 */
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			Spinner spinner = (Spinner) parent;
			int targetIndex = 0;
			boolean mustRemove = false;
			if (spinner.getId() == R.id.spinner_human) {
				mHumanPosition = position;
				mHumanCode = mHumanValueList[mHumanPosition];
				// Reloads the full pet arrays first, so a removal made for an earlier human choice
				// does not carry over; at most one entry is removed, because the two conditions
				// below cannot both hold.
				getPetStringArray();
				if (mHumanCode.equals("")) {
					targetIndex = getTargetIndex(mPetValueList, "");
					mustRemove = true;
				}
				if (HUMAN_ZERO_CODE.equals(mHumanCode)) {
					targetIndex = getTargetIndex(mPetValueList, PET_ZERO_CODE);
					mustRemove = true;
				}
				if (mustRemove) {
					mPetLabelList = removeTargetColumn(mPetLabelList, targetIndex);
					mPetValueList = removeTargetColumn(mPetValueList, targetIndex);
				}
				// Indices shift after a removal, so the stored pet code is looked up again; if it
				// was the removed entry, getTargetIndex falls back to 0.
				if (mPetCode != null) {
					mPetPosition = getTargetIndex(mPetValueList, mPetCode);
				}
				// The setSelection inside setPetAdapter can raise this listener for the pet
				// spinner, which then filters the human list the same way in the branch below.
				setPetAdapter();
				mPetCode = mPetValueList[mPetPosition];
			} else {
				mPetPosition = position;
				mPetCode = mPetValueList[mPetPosition];
				getHumanStringArray();
				if ("".equals(mPetCode)) {
					targetIndex = getTargetIndex(mHumanValueList, "");
					mustRemove = true;
				}
				if (PET_ZERO_CODE.equals(mPetCode)) {
					targetIndex = getTargetIndex(mHumanValueList, HUMAN_ZERO_CODE);
					mustRemove = true;
				}
				if (mustRemove) {
					mHumanLabelList = removeTargetColumn(mHumanLabelList, targetIndex);
					mHumanValueList = removeTargetColumn(mHumanValueList, targetIndex);
				}
				if (mHumanCode != null) {
					mHumanPosition = getTargetIndex(mHumanValueList, mHumanCode);
				}
				setHumanAdapter();
				mHumanCode = mHumanValueList[mHumanPosition];
			}
		}
		
		// Linear search that returns the first index whose value equals targetValue, or 0 when
		// none does.
		private int getTargetIndex(String[] valueList, String targetValue) {
			for (int i = 0; i < valueList.length; i++) {
				if (targetValue.equals(valueList[i])) {
					return i;
				}
			}
			return 0;
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.button_cancel:
				finish();
				break;
			case R.id.button_ok:
				intent = new Intent(SceneRefinement.this, PhotoList.class);
				intent.putExtra("search_flag", mSearchFlag);
				intent.putExtra("title", getString(R.string.T402));
				intent.putExtra("file_search",mFromFileSearch);
				// Builds search_key from the non-empty codes: human code A and pet code B give
				// "A_B", an empty human code sends only B, and an empty pet code only A; when both
				// are empty no search_key extra is added.
				if (!"".equals(mHumanCode) && !"".equals(mPetCode)) {
					intent.putExtra("search_key", mHumanCode + "_" + mPetCode);
				} else if ("".equals(mHumanCode) && !"".equals(mPetCode)) {
					intent.putExtra("search_key", mPetCode);
				} else if (!"".equals(mHumanCode) && "".equals(mPetCode)) {
					intent.putExtra("search_key", mHumanCode);
				}
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_refinement, R.id.framelayout_header);
		mSearchFlag = getIntent().getStringExtra("search_flag");
		mFromFileSearch = getIntent().getBooleanExtra("file_search", false);

		findViewById(R.id.button_ok).setOnClickListener(mOnClickListener);
		findViewById(R.id.button_cancel).setOnClickListener(mOnClickListener);
		
		// Both arrays must be loaded before the set*Adapter calls below, which read the label
		// lists and select mHumanPosition and mPetPosition in them.
		getHumanStringArray();
		getPetStringArray();
		
		mHumanAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item);
		mHumanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mHumanSpinner = (Spinner) findViewById(R.id.spinner_human);
		mHumanSpinner.setAdapter(mHumanAdapter);
		// The listener is attached before setHumanAdapter selects the default position, so that
		// first selection can run the filtering in onItemSelected.
		mHumanSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
		setHumanAdapter();
		
		mPetAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item);
		mPetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPetSpinner = (Spinner) findViewById(R.id.spinner_pet);
		mPetSpinner.setAdapter(mPetAdapter);
		mPetSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
		setPetAdapter();
	}
	
	private void getHumanStringArray() {
		mHumanLabelList = getResources().getStringArray(R.array.refinement_human_label);
		mHumanValueList = getResources().getStringArray(R.array.refinement_human_value);
	}
	
	private void getPetStringArray() {
		mPetLabelList = getResources().getStringArray(R.array.refinement_pet_label);
		mPetValueList = getResources().getStringArray(R.array.refinement_pet_value);
	}
	private void setHumanAdapter() {
		mHumanAdapter.clear();
		for (String element : mHumanLabelList) {
			mHumanAdapter.add(element);
		}
		mHumanSpinner.setSelection(mHumanPosition);
	}
	
	private void setPetAdapter() {
		mPetAdapter.clear();
		for (String element : mPetLabelList) {
			mPetAdapter.add(element);
		}
		mPetSpinner.setSelection(mPetPosition);
	}
	
	private String[] removeTargetColumn(String[] valueList, int targetIndex) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and rejects
        // remove; the result is a new array one element shorter than the input.
        List<String> list = new ArrayList<String>(Arrays.asList(valueList));
        list.remove(targetIndex);
        return list.toArray(new String[list.size()]);
	}
}
