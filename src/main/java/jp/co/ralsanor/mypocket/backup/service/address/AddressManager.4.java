package jp.co.ralsanor.mypocket.backup.service.address;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * Builds inserts into the contacts Data table from an AddressDetail, and fills an AddressDetail
 * from a map of rows. The add methods only append operations to the caller's list and never apply
 * the batch.
 */
public class AddressManager {

    /**
     * Appends one relation row per entry, kind by kind, in a fixed order from assistant through
     * spouse and then custom. A null or empty list for a kind adds nothing. The numbers passed are
     * the platform Relation type constants, 1 for assistant up to 14 for spouse.
     */
    private void addRelation(final List<ContentProviderOperation> ops, final AddressDetail addrData) {
        List<Map<String, String>> list = addrData.getAddressExtParamList("syncaddrext:relation_assistant");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_assistant");
                // An entry without the key still makes a row that carries only the type.
                addRelationOps(ops, 1, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_brother");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_brother");
                addRelationOps(ops, 2, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_child");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_child");
                addRelationOps(ops, 3, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_domestic_partner");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_domestic_partner");
                addRelationOps(ops, 4, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_father");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_father");
                addRelationOps(ops, 5, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_friend");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_friend");
                addRelationOps(ops, 6, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_manager");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_manager");
                addRelationOps(ops, 7, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_mother");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_mother");
                addRelationOps(ops, 8, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_parent");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_parent");
                addRelationOps(ops, 9, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_partner");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_partner");
                addRelationOps(ops, 10, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_referred_by");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_referred_by");
                addRelationOps(ops, 11, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_relative");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_relative");
                addRelationOps(ops, 12, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_sister");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_sister");
                addRelationOps(ops, 13, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_spouse");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_spouse");
                addRelationOps(ops, 14, value, null);
            }
        }
        // Custom relations use type 0, the platform custom type, with the label in its own column.
        // A null label leaves that column unset.
        list = addrData.getAddressExtParamList("syncaddrext:relation_custom");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                final String label = map.get("syncaddrext:relation_custom_label");
                final String value = map.get("syncaddrext:relation_custom_name");
                addRelationOps(ops, 0, value, label);
            }
        }
    }

    /**
     * Builds one relation insert. The type is always written. Name and label are written only when
     * non-null, so an absent value is left out of the insert rather than stored as null.
     */
    private void addRelationOps(final List<ContentProviderOperation> ops, final int type, final String name,
            final String label) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        // Links the row to the raw contact made by the operation at index 0 of the same batch. The
        // list must begin with that raw contact insert when the batch is applied, or every row
        // points at the wrong contact or none.
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/relation");
        builder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE, Integer.valueOf(type));
        if (null != name) {
            builder.withValue(ContactsContract.CommonDataKinds.Relation.DATA, name);
        }
        if (null != label) {
            // DATA3 is the label column for this kind, and it only has meaning with type 0.
            builder.withValue(ContactsContract.Data.DATA3, label);
        }
        ops.add(builder.build());
    }

    /**
     * Follows the relation pattern. Home is SipAddress type 1, work is 2, other is 3, and custom
     * is 0 with a label.
     */
    private void addSipAddress(final List<ContentProviderOperation> ops, final AddressDetail addrData) {
        List<Map<String, String>> list = addrData.getAddressExtParamList("syncaddrext:sipaddress_home");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:sipaddress_home");
                addSipAddressOps(ops, 1, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:sipaddress_work");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:sipaddress_work");
                addSipAddressOps(ops, 2, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:sipaddress_other");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:sipaddress_other");
                addSipAddressOps(ops, 3, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:sipaddress_custom");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                final String value = map.get("syncaddrext:sipaddress_custom_sip_address");
                final String label = map.get("syncaddrext:sipaddress_custom_label");
                addSipAddressOps(ops, 0, value, label);
            }
        }
    }

    /**
     * One SIP address insert, with the same back-reference and null-skipping rules as
     * addRelationOps.
     */
    private void addSipAddressOps(final List<ContentProviderOperation> ops, final int type, final String sipAddress,
            final String label) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/sip_address");
        builder.withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, Integer.valueOf(type));
        if (null != sipAddress) {
            builder.withValue(ContactsContract.CommonDataKinds.SipAddress.DATA, sipAddress);
        }
        if (null != label) {
            builder.withValue(ContactsContract.Data.DATA3, label);
        }
        ops.add(builder.build());
    }

    /**
     * Writes name rows. When the extended name list has entries, the first row takes given, family
     * and both phonetic names from the basic fields, and later rows take them from their own
     * entry. Display name, prefix, middle name, suffix and phonetic middle name always come from
     * the entry itself.
     */
    private void addStructuredName(final List<ContentProviderOperation> ops, final AddressDetail addrData) {
        boolean setName = false;
        String givenName = addrData.getAddressBasicParam("sync:first_name");
        String familyName = addrData.getAddressBasicParam("sync:last_name");
        String phoneticGivenName = addrData.getAddressBasicParam("sync:first_name_kana");
        String phoneticFamilyName = addrData.getAddressBasicParam("sync:last_name_kana");
        final List<Map<String, String>> list = addrData.getAddressExtParamList("syncaddrext:name");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                // The first entry keeps the basic name fields; later entries take their own
                if (setName) {
                    // A key missing from a later entry gives null here, which drops that column
                    // from its row. It does not fall back to the basic value or to the previous
                    // entry.
                    givenName = map.get("syncaddrext:first_name");
                    familyName = map.get("syncaddrext:last_name");
                    phoneticGivenName = map.get("syncaddrext:first_name_kana");
                    phoneticFamilyName = map.get("syncaddrext:last_name_kana");
                } else {
                    setName = true;
                }
                addStructuredNameOps(ops, map.get("syncaddrext:display_name"), givenName, familyName, map.get("syncaddrext:prefix"), map.get("syncaddrext:middle_name"), map.get("syncaddrext:suffix"), phoneticGivenName, map.get("syncaddrext:phonetic_middle_name"), phoneticFamilyName);
            }
        } else if (givenName != null || familyName != null || phoneticGivenName != null || phoneticFamilyName != null) {
            // With no extended entries, one row is written from the basic fields, but only if at
            // least one of the four is non-null. Otherwise no name row is added.
            addStructuredNameOps(ops, null, givenName, familyName, null, null, null, phoneticGivenName, null, phoneticFamilyName);
        }
    }

    /**
     * Builds one structured-name insert. Each non-null part becomes a column and is logged, and
     * null parts are left out. An all-null call still adds a row that holds only the MIME type and
     * the contact link.
     */
    private void addStructuredNameOps(final List<ContentProviderOperation> ops, final String displayName,
            final String givenName, final String familyName, final String prefix, final String middleName,
            final String suffix, final String phoneticGivenName, final String phoneticMiddleName,
            final String phoneticFamilyName) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/name");
        if (null != givenName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: GIVEN_NAME=%s", givenName);
        }
        if (null != familyName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: FAMILY_NAME=%s", familyName);
        }
        if (null != prefix) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: PREFIX=%s", prefix);
        }
        if (null != middleName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: MIDDLE_NAME=%s", middleName);
        }
        if (null != suffix) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: SUFFIX=%s", suffix);
        }
        if (null != phoneticGivenName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticGivenName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: PHONETIC_GIVEN_NAME=%s", phoneticGivenName);
        }
        if (null != phoneticMiddleName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: PHONETIC_MIDDLE_NAME=%s", phoneticMiddleName);
        }
        if (null != phoneticFamilyName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticFamilyName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: PHONETIC_FAMILY_NAME=%s", phoneticFamilyName);
        }
        if (null != displayName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: DISPLAY_NAME=%s", displayName);
        }
        DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: ==> add");
        ops.add(builder.build());
    }

    /**
     * Writes postal rows in the order home, work, other, custom. Home and work follow the same
     * rule as names: the first extended entry reuses the basic address fields and later entries
     * use their own. PO box and country always come from the entry.
     */
    private void addStructuredPostal(final List<ContentProviderOperation> ops, final AddressDetail addrData) {
        List<Map<String, String>> list;

        // Separate flags make sure the first work entry is still matched to the basic company
        // fields after home entries have been handled.
        boolean setHome = false;
        boolean setWork = false;

        String postcode = addrData.getAddressBasicParam("sync:zip_code");
        String region = addrData.getAddressBasicParam("sync:addr_pref");
        String city = addrData.getAddressBasicParam("sync:addr_city");
        String street = addrData.getAddressBasicParam("sync:addr_other");
        String neighborhood = addrData.getAddressBasicParam("sync:addr_apart");
        list = addrData.getAddressExtParamList("syncaddrext:postal_home");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                if (setHome) {
                    postcode = map.get("syncaddrext:zip_code");
                    region = map.get("syncaddrext:addr_pref");
                    city = map.get("syncaddrext:addr_city");
                    street = map.get("syncaddrext:addr_other");
                    neighborhood = map.get("syncaddrext:addr_apart");
                } else {
                    setHome = true;
                }
                addStructuredPostalOps(ops, 1, street, map.get("syncaddrext:addr_pobox"), neighborhood, city, region, postcode, map.get("syncaddrext:addr_country"), null);
            }
        } else if (postcode != null || region != null || city != null || street != null || neighborhood != null) {
            // With no extended home entries, one row is built from the basic fields if any of them
            // is non-null. The basic data has no PO box or country, so those columns are left out.
            addStructuredPostalOps(ops, 1, street, null, neighborhood, city, region, postcode, null, null);
        }

        // These reassignments are needed because the home branch may have overwritten the locals
        // with values from its last entry.
        postcode = addrData.getAddressBasicParam("sync:company_zip_code");
        region = addrData.getAddressBasicParam("sync:company_addr_pref");
        city = addrData.getAddressBasicParam("sync:company_addr_city");
        street = addrData.getAddressBasicParam("sync:company_addr_other");
        neighborhood = addrData.getAddressBasicParam("sync:company_addr_apart");
        list = addrData.getAddressExtParamList("syncaddrext:postal_work");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                if (setWork) {
                    // Work entries are read with the company-prefixed keys, not the home keys.
                    postcode = map.get("syncaddrext:company_zip_code");
                    region = map.get("syncaddrext:company_addr_pref");
                    city = map.get("syncaddrext:company_addr_city");
                    street = map.get("syncaddrext:company_addr_other");
                    neighborhood = map.get("syncaddrext:company_addr_apart");
                } else {
                    setWork = true;
                }
                addStructuredPostalOps(ops, 2, street, map.get("syncaddrext:company_addr_pobox"), neighborhood, city, region, postcode, map.get("syncaddrext:company_addr_country"), null);
            }
        } else if (postcode != null || region != null || city != null || street != null || neighborhood != null) {
            // Same fallback as home, using type 2 for work.
            addStructuredPostalOps(ops, 2, street, null, neighborhood, city, region, postcode, null, null);
        }

        // Other (type 3) and custom (type 0) have no basic fields, so their rows come only from
        // their lists. Only custom carries a label.
        list = addrData.getAddressExtParamList("syncaddrext:postal_other");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                addStructuredPostalOps(ops, 3, map.get("syncaddrext:postal_other_street"), map.get("syncaddrext:postal_other_pobox"), map.get("syncaddrext:postal_other_neighborhod"), map.get("syncaddrext:postal_other_city"), map.get("syncaddrext:postal_other_region"), map.get("syncaddrext:postal_other_postcode"), map.get("syncaddrext:postal_other_country"), null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:postal_custom");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                addStructuredPostalOps(ops, 0, map.get("syncaddrext:postal_custom_street"), map.get("syncaddrext:postal_custom_pobox"), map.get("syncaddrext:postal_custom_neighborhod"), map.get("syncaddrext:postal_custom_city"), map.get("syncaddrext:postal_custom_region"), map.get("syncaddrext:postal_custom_postcode"), map.get("syncaddrext:postal_custom_country"), map.get("syncaddrext:postal_custom_label"));
            }
        }
    }

    /**
     * Builds one postal insert of type 1 home, 2 work, 3 other or 0 custom. Every address part is
     * optional and is left out when null.
     */
    private void addStructuredPostalOps(final List<ContentProviderOperation> ops, final int type,
            final String street, final String pobox, final String neighborhood, final String city, final String region,
            final String postcode, final String country, final String label) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/postal-address_v2");
        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, Integer.valueOf(type));
        if (null != street) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
        }
        if (null != pobox) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, pobox);
        }
        if (null != neighborhood) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, neighborhood);
        }
        if (null != city) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
        }
        if (null != region) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
        }
        if (null != postcode) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode);
        }
        if (null != country) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
        }
        if (null != label) {
            builder.withValue(ContactsContract.Data.DATA3, label);
        }
        ops.add(builder.build());
    }

    /**
     * Website rows. The basic web address and company web address are written as rows of their own
     * before the extended lists. Unlike names and addresses, they are not merged with the first
     * extended entry, so a value present in both places gives two rows.
     */
    private void addWebsite(final List<ContentProviderOperation> ops, final AddressDetail addrData) {
        String value = addrData.getAddressBasicParam("sync:web_addr");
        if (value != null) {
            // Type 1 is the platform homepage type and 5 the work type. Blog is 2, profile 3, home
            // 4, ftp 6, other 7 and custom 0.
            addWebsiteOps(ops, 1, value, null);
        }
        value = addrData.getAddressBasicParam("sync:company_web_addr");
        if (value != null) {
            addWebsiteOps(ops, 5, value, null);
        }
        List<Map<String, String>> list = addrData.getAddressExtParamList("syncaddrext:web_addr");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:web_addr");
                addWebsiteOps(ops, 1, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:company_web_addr");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:company_web_addr");
                addWebsiteOps(ops, 5, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_blog");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:website_blog");
                addWebsiteOps(ops, 2, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_profile");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:website_profile");
                addWebsiteOps(ops, 3, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_home");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:website_home");
                addWebsiteOps(ops, 4, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_ftp");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:website_ftp");
                addWebsiteOps(ops, 6, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_other");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:website_other");
                addWebsiteOps(ops, 7, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_custom");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                final String url = map.get("syncaddrext:website_custom_url");
                final String label = map.get("syncaddrext:website_custom_label");
                addWebsiteOps(ops, 0, url, label);
            }
        }
    }

    /**
     * Builds one website insert. URL and label are written only when non-null, and the type always
     * is.
     */
    private void addWebsiteOps(final List<ContentProviderOperation> ops, final int type, final String url,
            final String label) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/website");
        builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, Integer.valueOf(type));
        if (null != url) {
            builder.withValue(ContactsContract.CommonDataKinds.Website.URL, url);
        }
        if (null != label) {
            builder.withValue(ContactsContract.Data.DATA3, label);
        }
        ops.add(builder.build());
    }

    /**
     * Fills the AddressDetail by handing the whole map to one setter per data kind, in a fixed
     * order. Only group membership needs the Context.
     */
    private void setAddressDetail(final Map<String, List<Map<String, String>>> columnsMap,
            final AddressDetail address, final Context context) {
        setEmail(columnsMap, address);
        setEvent(columnsMap, address);
        setGroupMembership(columnsMap, address, context);
        setIm(columnsMap, address);
        setNickname(columnsMap, address);
        setNote(columnsMap, address);
        setOrganization(columnsMap, address);
        setPhone(columnsMap, address);
        setRelation(columnsMap, address);
        setSipAddress(columnsMap, address);
        setStructuredName(columnsMap, address);
        setStructuredPostal(columnsMap, address);
        setWebsite(columnsMap, address);
        // The photo rows are not read here. The key's presence alone marks the image as not
        // deleted, and when the key is absent the flag is left as it was rather than set to true.
        if (columnsMap.containsKey("vnd.android.cursor.item/photo")) {
            address.setImageDeleted(false);
        }
    }

}
