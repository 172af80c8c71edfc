/*
 * Keeps one process-wide set of id-to-title lookup tables for tags, person tags and person groups.
 * Each table is filled in bulk from parsed lists or one pair at a time, and is read back as the
 * live map through its getter, so every caller of getInstance shares and sees the same contents.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.HashMap;
import java.util.List;

public class TagManager {
	/**
	 * Created when the class loads; with the private constructor, this is the only instance.
	 */
	private static TagManager instance = new TagManager();

	HashMap<String, String> mTagIdToName = new HashMap<String, String>();
	HashMap<String, String> mPersonTagIdToName = new HashMap<String, String>();
	HashMap<String, String> mPersonGroupIdToName = new HashMap<String, String>();

	private TagManager() {

	}

	public static TagManager getInstance() {
		return instance;
	}

	/**
	 * Merges into the map without clearing it, so a repeated tag id keeps the title seen last.
	 * Entries with a null or empty id are skipped, but a null title is still stored.
	 */
	public void setTagIdToName(List<EntryList.Entry> tagList) {
		if (tagList != null) {
			for (EntryList.Entry entry : tagList) {
				String tagId = entry.getTagId();
				if (tagId != null && !tagId.equals("")) {
					String tagName = entry.getTitle();
					mTagIdToName.put(tagId, tagName);
				}
			}
		}
	}

	public HashMap<String, String> getTagIdToName() {
		return mTagIdToName;
	}
	
	/**
	 * Unlike the bulk setter, this accepts an empty id but rejects a null name.
	 */
	public void addTagIdToName(String tagId,String tagName) {
		if (mTagIdToName != null && tagId != null && tagName != null ) {
			mTagIdToName.put(tagId, tagName);
		}
	}

	public void setPersonTagIdToName(List<PersonList.Person> personTagList) {
		if (personTagList != null) {
			for (PersonList.Person person : personTagList) {
				String personTagId = person.getId();
				if (personTagId != null && !personTagId.equals("")) {
					String personTagName = person.getTitle();
					mPersonTagIdToName.put(personTagId, personTagName);
				}
			}
		}
	}

	public HashMap<String, String> getPersonTagIdToName() {
		return mPersonTagIdToName;
	}
	
	public void addPersonTagIdToName(String personTagId,String personTagName) {
		if (mPersonTagIdToName != null && personTagId != null && personTagName != null ) {
			mPersonTagIdToName.put(personTagId, personTagName);
		}
	}
	
	public void setPersonGroupIdToName(List<PersonList.Person> personGroupList) {
		if (personGroupList != null) {
			for (PersonList.Person person : personGroupList) {
				String personGroupId = person.getId();
				if (personGroupId != null && !personGroupId.equals("")) {
					String personGroupName = person.getTitle();
					mPersonGroupIdToName.put(personGroupId, personGroupName);
				}
			}
		}
	}

	public HashMap<String, String> getPersonGroupIdToName() {
		return mPersonGroupIdToName;
	}

	public void addPersonGroupIdToName(String personGroupId,String personGroupName) {
		if (mPersonGroupIdToName != null && personGroupId != null && personGroupName != null ) {
			mPersonGroupIdToName.put(personGroupId, personGroupName);
		}
	}
}
