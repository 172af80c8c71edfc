/*
 * Holds URIs parsed from an API response, keyed by link title and split by rel, plus an entry list
 * searched by group id. setUri parses each string once and files it by rel, and getUri reads it
 * back from the matching map.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;

/**
 * APIコール時にパースされたURIリストを返すためのクラス<br>
 * 
 * リストをキーで取り出すgetUri(String key)のほかに<br>
 * APIのrel要素毎に取り出すgetUri(String rel,String key)がある。<br>
 * <br>
 * rel要素毎に同じキーで異なるリストURIが複数セットされるのは<br>
 * rel="service.feed"とrel="service.post"の場合。<br>
 */
public class UriList extends Result {
	EntryList mEntryList = new EntryList();

	/**
	 * rel要素記録なしのリスト
	 */
	private HashMap<String, Uri> mUriMap = new HashMap<String, Uri>();
	/**
	 * feed要素のリスト
	 */
	private HashMap<String, Uri> mFeedUriMap = new HashMap<String, Uri>();
	/**
	 * post要素のリスト
	 */
	private HashMap<String, Uri> mPostUriMap = new HashMap<String, Uri>();

	UriList() {

	}

	EntryList getEntryList() {
		return mEntryList;
	}

	/**
	 * Scans the list and returns the first entry whose group id equals groupId, or null when none
	 * does, which includes a null groupId.
	 */
	public EntryList.Entry getGroupEntry(String groupId) {
		Iterator<EntryList.Entry> iterator = mEntryList.getEntryList().iterator();
		while (iterator.hasNext()) {
			EntryList.Entry entry = iterator.next();
			DebugUtil.LOG.d("DD", "getGroupEntry:" + entry.getGroupId() + ":"
					+ groupId);
			if (entry.getGroupId() != null && entry.getGroupId().equals(groupId)) {
				return entry;
			}
		}
		return null;
	}
	
	void setUri(String title, String uri) {
		setUri("", title, uri);
	}

	/**
	 * rel must be non-null. Every URI also goes into mUriMap, which keeps the last URI per title
	 * across all rels: after (service.feed, x, a) then (service.post, x, b),
	 * getUri("service.feed", x) gives a and getUri(x) gives b.
	 */
	void setUri(String rel, String title, String uri) {
		Uri uriObj = Uri.parse(uri);
		if (rel.equals("service.feed")) {
			mFeedUriMap.put(title, uriObj);
		} else if (rel.equals("service.post")) {
			mPostUriMap.put(title, uriObj);
		}
		mUriMap.put(title, uriObj);
	}

	Uri getUri(String rel, String title) {
		if (rel.equals("service.feed")) {
			return mFeedUriMap.get(title);
		} else if (rel.equals("service.post")) {
			return mPostUriMap.get(title);
		}
		return mUriMap.get(title);
	}
	
	public Uri getUri(String title) {
		return getUri("", title);
	}
}
