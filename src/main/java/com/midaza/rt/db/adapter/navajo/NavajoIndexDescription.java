/*
 * Describes one persistent index of a class and opens or creates the B-tree behind it. The
 * constructor builds a qualified name "Class.index" and an attribute bit set from the metadata: 2
 * for unique, and 4 for a single collection- or array-valued slot. getBTree maps each indexed
 * slot's field type id to a key type id. It then either opens the existing tree and checks that
 * its stored entry limits, attributes and key types still match, or creates a new tree with those
 * settings. The handle is cached and reopened only when it is null or reports itself invalid.
 * isEqual compares two descriptions by attributes, limits, slot names and compatible slot types.
 */
package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.index.BTree;
import com.midaza.rt.backend.navajo.index.TreeIndexService;
import com.midaza.rt.metadata.IndexMetaData;

public class NavajoIndexDescription {

    private final NavajoClass clazz;

    private final String fullIndexName;
    /**
     * Slot ids in key order; position i supplies key component i of the tree and is compared
     * positionally in isEqual.
     */
    private final int[] indexedSlotIds;
    /**
     * Computed once in the constructor; compared against the stored tree's attributes in getBTree
     * and against other descriptions in isEqual.
     */
    private final int attributes;
    /**
     * Transient, so it is not serialized; getBTree fills it again on demand.
     */
    private transient BTree btree;
    private final IndexMetaData metaData;
    private final boolean apiIndex;

    public NavajoIndexDescription(NavajoClass clazz, IndexMetaData indexMetaData, int[] indexedSlotIds,
            boolean apiIndex) {
        this.clazz = clazz;
        // For class "Order" and index "byDate" this gives "Order.byDate", the name under which the
        // tree is opened or created.
        this.fullIndexName = clazz.getClassMetaData().getName() + "." + indexMetaData.getName();
        this.indexedSlotIds = indexedSlotIds;
        int attrs = 0;
        metaData = indexMetaData;
        this.apiIndex = apiIndex;
        if (indexMetaData.getUnique()) {
            // unique index flag
            attrs |= 2;
        }
        // Only a single-slot index can get bit 4; a compound index that includes a collection slot
        // keeps its attributes without it.
        if (indexedSlotIds.length == 1
                && (clazz.getClassMetaData().slotIsCollection(indexedSlotIds[0]) || clazz.getClassMetaData()
                        .slotIsArray(indexedSlotIds[0]))) {
            // set index flag: single slot holding a collection or array
            attrs |= 4;
        }
        attributes = attrs;
    }

    /**
     * Turns a false check into a runtime exception that names the index; the tree itself is left
     * as it is.
     */
    private final void assertIndexNotChanged(boolean test) {
        if (!test) {
            throw clazz.getClassManager().getPersistenceManagerFactory().exception().runtime(
                    "index '" + fullIndexName + "' changed (please run 'updateIndexes')");
        }
    }

    public BTree getBTree(long xid) throws NavajoException {
        // A cached handle that is still valid is returned at once, without repeating the metadata
        // checks below.
        if ((btree == null) || !btree.isValid()) {
            // Key type ids are computed first so they can be checked against an existing tree or
            // handed to a new one.
            int[] types = new int[indexedSlotIds.length];
            for (int i = 0; i < types.length; i++) {
                int mappedTypeId = 0;
                int typeId = clazz.getClassMetaData().getFieldTypeMetaData(indexedSlotIds[i]).getId();
                // 0x100 marks array types
                if (((typeId & 0x100) != 0) && (types.length > 1)) {
                    throw clazz.getClassManager().getPersistenceManagerFactory().exception().runtime(
                            "Compound index with array not allowed for index '" + fullIndexName + "'");
                }
                // arrayTypeId is 0 here, so id 17 is not replaced and maps to 7; ids not in the
                // table map to -1.
                mappedTypeId = getMappedTypeId(typeId, 0);
                types[i] = mappedTypeId;
            }
            TreeIndexService treeIndexService = ((NavajoDatabase) clazz.getClassManager().getDatabase()).getBackend()
                    .getTreeIndexService();
            // A null result means no tree of this name exists yet, which selects the creation
            // branch.
            btree = treeIndexService.openTree(xid, fullIndexName);
            if (btree != null) {
                // Entry limits, attributes, key count and each key type are checked in that order;
                // the first mismatch throws.
                assertIndexNotChanged(metaData.getMaxEntries() == btree.getMaxEntries());
                assertIndexNotChanged(metaData.getMaxDupEntries() == btree.getMaxDupEntries());
                assertIndexNotChanged(attributes == btree.getAttributes());
                int[] enabledIndexTypes = btree.getTypeIds();
                assertIndexNotChanged(enabledIndexTypes.length == types.length);
                for (int i = 0, len = types.length; i < len; i++) {
                    assertIndexNotChanged(types[i] == enabledIndexTypes[i]);
                }
            } else {
                // The new tree gets the computed key types, the attribute bits and both entry
                // limits from the metadata.
                btree = treeIndexService.createTree(xid, fullIndexName, types, 77,
                        attributes, metaData.getMaxEntries(), metaData.getMaxDupEntries());
            }
        }
        return btree;
    }

    public BTree getBTree(NavajoTransaction trans) throws NavajoException {
        return getBTree(trans.getXid());
    }

    IndexMetaData getIndexMetaData() {
        return metaData;
    }

    public String getIndexName() {
        return fullIndexName;
    }

    /**
     * idx must be below getNumberOfIndexedSlots(); out of range it fails with the array's own
     * index exception.
     */
    public int getIndexedSlotId(int idx) {
        return indexedSlotIds[idx];
    }

    /**
     * Folds several field type ids onto one key type id: for example 2, 130 and 258 all give 7,
     * and 8, 136 and 264 all give 3. arrayTypeId replaces id 17 only when it is positive.
     */
    private static int getMappedTypeId(int i, int arrayTypeId) {
        if ((i == 17) && (arrayTypeId > 0)) {
            i = arrayTypeId;
        }
        int mappedTypeId = -1;
        switch (i) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 10:
        case 17:
        case 130:
        case 131:
        case 132:
        case 133:
        case 138:
        case 257:
        case 258:
        case 259:
        case 260:
        case 261:
        case 266:
            mappedTypeId = 7;
            break;
        case 6:
        case 11:
        case 134:
        case 262:
        case 267:
            mappedTypeId = 26;
            break;
        case 7:
        case 19:
        case 20:
        case 21:
        case 263:
        case 275:
        case 276:
        case 277:
            mappedTypeId = 11;
            break;
        case 8:
        case 9:
        case 136:
        case 137:
        case 264:
        case 265:
            mappedTypeId = 3;
            break;
        default:
            break;
        }
        return mappedTypeId;
    }

    public String getMark() {
        return metaData.getMark();
    }

    public NavajoClass getNavajoClass() {
        return clazz;
    }

    public int getNumberOfIndexedSlots() {
        return indexedSlotIds.length;
    }

    /**
     * True when bit 1 is clear; the constructor here sets only bits 2 and 4.
     */
    public boolean hasData() {
        return (attributes & 1) == 0;
    }

    public boolean isApiIndex() {
        return apiIndex;
    }

    /**
     * Equal means the same attributes, entry limits, slot count, API flag and class name, plus at
     * each position the same full slot name and a compatible field type; the index name itself is
     * not compared.
     */
    public boolean isEqual(NavajoIndexDescription nid) {
        if ((attributes != nid.attributes) || (metaData.getMaxEntries() != nid.metaData.getMaxEntries())
                || (metaData.getMaxDupEntries() != nid.metaData.getMaxDupEntries())
                || (indexedSlotIds.length != nid.indexedSlotIds.length)
                || (apiIndex != nid.apiIndex)
                || !clazz.getClassMetaData().getName().equals(nid.clazz.getClassMetaData().getName())) {
            return false;
        }
        // Slots are compared position by position, so the same slots in a different order do not
        // count as equal.
        for (int i = 0; i < indexedSlotIds.length; i++) {
            int id1 = indexedSlotIds[i];
            String slotName1 = clazz.getFullSlotName(id1);
            int id2 = nid.indexedSlotIds[i];
            String slotName2 = nid.clazz.getFullSlotName(id2);
            if (!slotName1.equals(slotName2)) {
                return false;
            }
            int slotType1 = clazz.getClassMetaData().getFieldTypeMetaData(id1).getId();
            int slotType2 = nid.clazz.getClassMetaData().getFieldTypeMetaData(id2).getId();
            // This description's type is passed first, and the compatibility table is read from
            // that side.
            if (!keyTypesAreEqual(slotType1, slotType2)) {
                return false;
            }
        }
        return true;
    }

    public boolean isSetIndex() {
        return (attributes & 4) != 0;
    }

    public boolean isUnique() {
        return (attributes & 2) != 0;
    }

    /**
     * Returns whether field type st2 is accepted where st1 was indexed. The table is not
     * symmetric: st1=2 with st2=4 gives true, but st1=4 with st2=2 gives false. Ids with no case,
     * such as 12, give false even when st1 equals st2.
     */
    private static boolean keyTypesAreEqual(int st1, int st2) {
        boolean compatible = false;
        switch (st1) {
        case 1:
            compatible = st1 == st2;
            break;
        case 2:
        case 130:
            switch (st2) {
            case 2:
            case 4:
            case 5:
            case 130:
            case 132:
            case 133:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        case 3:
        case 131:
            switch (st2) {
            case 3:
            case 131:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        case 4:
        case 132:
            switch (st2) {
            case 4:
            case 132:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        case 5:
        case 133:
            switch (st2) {
            case 4:
            case 5:
            case 132:
            case 133:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        case 6:
        case 11:
        case 134:
            switch (st2) {
            case 6:
            case 11:
            case 134:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        case 7:
        case 19:
        case 20:
        case 21:
            compatible = st1 == st2;
            break;
        case 8:
        case 136:
            switch (st2) {
            case 8:
            case 9:
            case 136:
            case 137:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        case 9:
        case 137:
            switch (st2) {
            case 9:
            case 137:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        case 10:
        case 138:
            switch (st2) {
            case 2:
            case 4:
            case 5:
            case 10:
            case 130:
            case 132:
            case 133:
            case 138:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        case 17:
        case 257:
            switch (st2) {
            case 17:
            case 257:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        case 258:
            switch (st2) {
            case 258:
            case 260:
            case 261:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        case 259:
        case 260:
        case 262:
        case 263:
        case 265:
        case 266:
        case 267:
        case 275:
        case 276:
        case 277:
            compatible = st1 == st2;
            break;
        case 261:
            switch (st2) {
            case 260:
            case 261:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        case 264:
            switch (st2) {
            case 264:
            case 265:
                compatible = true;
                break;

            default:
                compatible = false;
                break;
            }
            break;
        default:
            break;
        }
        return compatible;
    }

    /**
     * Writes to the IndexMetaData object held since construction, so any other holder of that same
     * object sees the new mark.
     */
    public void setMark(String systemTableChangedLabel) {
        this.metaData.setMark(systemTableChangedLabel);
    }

}
