/*
 * Turns a date or a coordinate pair into a tag id, reusing an existing tag whose title matches or
 * else creating one through the service. The singleton holds a context and service that stay null
 * until init is called, and until then both tag methods return null. Location titles come from the
 * most detailed of up to five geocoder results: the admin area when the country code is "jp",
 * otherwise the country name.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AutoLabelManager {
	private static AutoLabelManager instance;
	private Context mContext;
	private MyPocketService mService;
	static {
		instance = new AutoLabelManager();
	}
	private AutoLabelManager() {
	}
	public static AutoLabelManager getInstance() {
		return instance;
	}
	public void init(Context context, MyPocketService service) {
		mContext = context;
		mService = service;
	}
	/**
	 * The title is the four-digit year followed by 年, so a date in 2015 yields "2015年".
	 */
	public String createDateTagId(Date shotDate) {
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy");
		String tagTitle = sdFormat.format(shotDate)+"年";
		String tagId = createTag(tagTitle);
		return tagId;
	}
	public String createLocationTagId(double latitude, double longitude) {
		String tagTitle = reverseGeocoding(latitude, longitude);
		String tagId = createTag(tagTitle);
		return tagId;
	}
	/**
	 * Returns null when no context is set, when the geocoder finds nothing or throws IOException,
	 * or when the chosen field is null.
	 */
	private String reverseGeocoding(double latitude, double longitude) {
		if (mContext == null) {
			return null;
		}
		Geocoder geoCoder = new Geocoder(mContext);
		StringBuilder sbBuilder = new StringBuilder();
		String title = null;
		try {
			List<Address> addrList = geoCoder.getFromLocation(latitude, longitude, 5);
			if (addrList != null && addrList.size() > 0) {
				// most detailed address first
				Collections.sort(addrList, new AddressComparator());
				Address address = addrList.get(0);
				String[] addresses;
				if ("jp".equalsIgnoreCase(address.getCountryCode())) {
					addresses = new String[] {
						address.getAdminArea(),
					};
				} else {
					addresses = new String[] {
						address.getCountryName(),
					};
				}
				for (String value: addresses) {
					if (value != null) {
						sbBuilder.append(value).append('_');
					}
				}
				if (sbBuilder.length() > 0) {
					// Drops the trailing underscore left by the loop. Commas and spaces then
					// become underscores, so "United States" becomes "United_States".
					sbBuilder.setLength(sbBuilder.length() - 1);
					title = sbBuilder.toString();
					title = title.replaceAll(",", "_").replaceAll(" ", "_");
				}
			}
		} catch (IOException e) {
			// ignore
		}
		return title;
	}
	static class AddressComparator implements Comparator<Address> {
		@Override
		public int compare(Address gc1, Address gc2) {
			int s1 = score(gc1);
			int s2 = score(gc2);
			// The order is reversed so that higher scores sort first.
			return s1 < s2 ? 1 : s1 > s2 ? -1 : 0;
		}
		/**
		 * Counts how many of the ten address fields are non-null.
		 */
		private int score(Address gc) {
			int s = 0;
			if (gc.getCountryName() != null) {
				s++;
			}
			if (gc.getPostalCode() != null) {
				s++;
			}
			if (gc.getAdminArea() != null) {
				s++;
			}
			if (gc.getSubAdminArea() != null) {
				s++;
			}
			if (gc.getLocality() != null) {
				s++;
			}
			if (gc.getSubLocality() != null) {
				s++;
			}
			if (gc.getThoroughfare() != null) {
				s++;
			}
			if (gc.getSubThoroughfare() != null) {
				s++;
			}
			if (gc.getFeatureName() != null) {
				s++;
			}
			if (gc.getPremises() != null) {
				s++;
			}
			return s;
		}
	}
	
	/**
	 * An existing entry is reused only when the list status is 1. A new tag's id is also recorded
	 * in TagManager. The result is null when either status is not 1.
	 */
	private String createTag(String tagTitle) {
		String tagId = null;
		if (tagTitle != null && mService != null) {
			EntryList tagList = mService.getTagInfoList();
			if (tagList.getStatus() == 1) {
				List<EntryList.Entry> entryList = tagList.getEntryList();
				for (EntryList.Entry entry: entryList) {
					if (entry.getTitle().equals(tagTitle)) {
						return entry.getTagId();
					}
				}
				TagInfo tag = mService.addTag(tagTitle);
				if (tag.getStatus() == 1) {
					tagId = tag.getTagId();
					TagManager.getInstance().addTagIdToName(tagId, tagTitle);
				}
			}
		}
		return tagId;
	}
}
