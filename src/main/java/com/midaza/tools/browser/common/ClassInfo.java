/*
 * Analyses a class's fields once per ClassMetaData and caches the result. It records which fields
 * have a non-reference, non-map inner type, each field's inheritance depth, the indexes each field
 * belongs to, a display-to-class field order and a sorted set of primary fields. generate fills
 * the static cache up front, while getClassInfo fills it on demand. Methods that change the order
 * or the primary fields set fieldsReordered.
 */
package com.midaza.tools.browser.common;

import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.metadata.BasicTypeMetaData;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.IndexMemberMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.rt.metadata.TypeMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOUserException;

public class ClassInfo {

	/**
	 * Static and shared by every caller; holds one ClassInfo per ClassMetaData.
	 */
	private static Map cache = new HashMap();
	/**
	 * Field numbers: fields with a non-reference, non-map inner type from the front in declaration
	 * order, the rest from the back in reverse order.
	 */
	private int[] mappedIndexes;
	private int numberOfFields;
	private int numberOfPrimitives;
	private ClassInfo.FieldInfo[] fieldInfos;
	private int[] fieldMappings;
	/**
	 * Starts as {0}; addPrimaryField and removePrimaryField keep it sorted because isPrimaryField
	 * uses binary search.
	 */
	private int[] primaryFields = new int[1];
	private boolean fieldsReordered = false;

	private ClassInfo(ClassMetaData cmd) {
		// Built-in classes skip this block and keep numberOfFields at 0, so fieldInfos is empty
		// and fieldMappings has one slot.
		if (!cmd.isBuiltIn()) {
			// primitive fields are mapped from the front, references and maps from the back
			numberOfFields = cmd.getNumberOfFields();
			int j = 0;
			int k = numberOfFields;
			mappedIndexes = new int[numberOfFields];
			for (int i = 0; i < numberOfFields; i++) {
				FieldMetaData fmd = cmd.getFieldMetaData(i);
				TypeMetaData type = fmd.getTypeMetaData();
				TypeMetaData innerType = type.getInnerType();
				// Example: four fields where 1 and 3 are references give mappedIndexes [0, 2, 3,
				// 1] and numberOfPrimitives 2. A type with no inner type also goes to the back.
				if (innerType == null
					|| innerType.isReference()
					|| innerType.isMap()) {
					mappedIndexes[--k] = i;
				} else {
					mappedIndexes[j++] = i;
				}
			}
			numberOfPrimitives = j;      
		}
		this.fieldInfos = new ClassInfo.FieldInfo[numberOfFields];
		// One slot more than there are fields; it starts as the identity, with each entry equal to
		// its position from 0 to numberOfFields.
		fieldMappings = new int[numberOfFields + 1];
		fieldMappings[0] = 0;
		for (int i = 0; i < this.numberOfFields; i++) {
			FieldMetaData fmd = cmd.getFieldMetaData(i);
			this.fieldInfos[i] = new ClassInfo.FieldInfo(fmd);
			fieldMappings[i + 1] = i + 1;
		}
		calculateFieldDepths( cmd );

		/*
		 * now add information about indexes for this class
		 */
		try {
			Collection usedIndexes = cmd.getUsedIndexes();
			for (Iterator iter = usedIndexes.iterator(); iter.hasNext();) {
				IndexMetaData imd = (IndexMetaData) iter.next();
				IndexMemberMetaData[] inmmds = imd.getIndexMemberMetaData();
				for (int i = 0; i < inmmds.length; i++) {
							IndexMemberMetaData inmmd = inmmds[i];
							String name = inmmd.getName();
							for (int j = 0; j < fieldInfos.length; j++) {
								if (fieldInfos[j].getName().equals(name)) {
									// Matched by field name: the first member of an index makes it
									// a primary index of that field, and later members record it
									// as secondary.
									if (i == 0) {
										fieldInfos[j].addPrimaryIndex(imd);
									} else {
										fieldInfos[j].addSecondaryIndex(imd);
									}
							}
						}
					}
			}
		} catch (JDOUserException e) {
			System.err.println("Warning: cannot read indices.");
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Sets fieldsReordered even when the field is already present; otherwise it appends the field
	 * and re-sorts.
	 */
	public void addPrimaryField(int field) {
		fieldsReordered = true;
		if (Arrays.binarySearch(primaryFields, field) < 0) {
			int[] newPrimaryFields = new int[primaryFields.length + 1];
			System.arraycopy(primaryFields, 0, newPrimaryFields, 0, primaryFields.length);
			newPrimaryFields[primaryFields.length] = field;
			primaryFields = newPrimaryFields;
			Arrays.sort(primaryFields);
		}
	}

	/**
	 * Walks up the base-class chain. The fields cmd has beyond its base get the current depth,
	 * filled from the end of fieldInfos. Example: 5 fields, base with 3, its base with 1 and no
	 * further base. Fields 4 and 3 get depth 0, fields 2 and 1 get depth 1, and field 0 keeps the
	 * default 0.
	 */
	private void calculateFieldDepths(ClassMetaData cmd) {
		if (!cmd.isBuiltIn()) {
			int numberOfFieldsAdded = 0;
			short depth = 0;
			int currentFieldIndex = cmd.getNumberOfFields();

			for (ClassMetaData bcmd = cmd.getBaseClass(); bcmd != null; bcmd = cmd.getBaseClass()) {
				int inheritedFields = cmd.getNumberOfFields() - bcmd.getNumberOfFields();
				for (int number = 0; number < inheritedFields; number++) {
					this.fieldInfos[--currentFieldIndex].depth = depth;
				}
				depth++;
				cmd = bcmd;
			}
		}
	}

	public int convertDisplayToClassIndex(int displayIndex) {
		return fieldMappings[displayIndex];
	}

	public static void generate(Iterator iter) {
		for (; iter.hasNext();) {            
			ClassMetaData cmd = (ClassMetaData) iter.next();
			ClassInfo co = new ClassInfo(cmd);
			cache.put(cmd, co);
		}
	}

	public static ClassInfo getClassInfo(GenericObject go) {
		return getClassInfo(go.getDatabaseClass());
	}

	public static ClassInfo getClassInfo(ClassMetaData cmd) {
		ClassInfo co = (ClassInfo) cache.get(cmd);
		if (co == null) {
			co = new ClassInfo(cmd);
			cache.put(cmd, co);
		}
		return co;
	}

	public FieldInfo[] getFieldInfos() {
		return this.fieldInfos;
	}

	public int[] getFieldMappings() {
		return fieldMappings;
	}

	public int getNonPrimitiveIndex(int i) {
		// Reads non-primitive entries from the back, so i = 0 gives the first such field in
		// declaration order; with [0, 2, 3, 1], i = 0 gives 1 and i = 1 gives 3.
		return mappedIndexes[numberOfFields - i - 1];
	}

	public int getNumberOfNonPrimitives() {
		return numberOfFields - numberOfPrimitives;
	}

	public int[] getPrimaryFields() {
		return primaryFields;
	}

	public int getPrimitiveIndex(int i) {
		return mappedIndexes[i];
	}

	public boolean isPrimaryField(int i) {
		return Arrays.binarySearch(primaryFields, i) >= 0;
	}

	public static boolean isPrimitive(TypeMetaData type) {
		return type instanceof BasicTypeMetaData;
	}

	public boolean isReordered() {
		return fieldsReordered;
	}

	/**
	 * Removes the entry at origin by shifting later entries left, then shifts from newPosition
	 * right by one and stores it there. Example: [0, 1, 2, 3] with origin 1 and newPosition 3
	 * becomes [0, 2, 3, 1]; origin 3 and newPosition 1 gives [0, 3, 1, 2].
	 */
	public void moveField(int origin, int newPosition) {
		fieldsReordered = true;
		int field = fieldMappings[origin];
		int currLength = fieldMappings.length;

		int length1 = currLength - origin - 1;
		if (length1 > 0) {
			System.arraycopy(fieldMappings, origin + 1, fieldMappings, origin, length1);
		}

		System.arraycopy(fieldMappings, newPosition, fieldMappings, newPosition + 1, currLength - newPosition - 1);

		fieldMappings[newPosition] = field;
	}

	public void removePrimaryField(int field) {
		fieldsReordered = true;
		int indexOfField = Arrays.binarySearch(primaryFields, field);
		if (indexOfField >= 0) {
			int[] newPrimaryFields = new int[primaryFields.length - 1];
			System.arraycopy(primaryFields, 0, newPrimaryFields, 0, indexOfField);
			System.arraycopy(
				primaryFields,
				indexOfField + 1,
				newPrimaryFields,
				indexOfField,
				primaryFields.length - indexOfField - 1);
			primaryFields = newPrimaryFields;
		}
	}

	public void setFieldMappings(int[] mapping) {
		fieldsReordered = true;
		this.fieldMappings = mapping;
	}

	/**
	 * Stored as given, with no sort; isPrimaryField expects it in ascending order.
	 */
	public void setPrimaryFields(int[] fieldIndexes) {
		fieldsReordered = true;
		this.primaryFields = fieldIndexes;
	}

	/**
	 * Wraps one FieldMetaData with its depth and the indexes found for it. The index lists stay
	 * null until the first add, and the getters then report 0 and an empty iterator.
	 */
	public class FieldInfo {
		String itemType;
		List primaryIndices; // for this field !!!
		List secondaryIndices;
		int depth;
		private FieldMetaData myFieldMetaData;

		FieldInfo(FieldMetaData fmd) {
			myFieldMetaData = fmd;
			this.itemType = itemType;
		}

		public void addPrimaryIndex(IndexMetaData imd) {
			if (primaryIndices == null) {
				primaryIndices = new ArrayList(2);
			}
			primaryIndices.add(imd);
		}

		public void addSecondaryIndex(IndexMetaData imd) {
			if (secondaryIndices == null) {
				secondaryIndices = new ArrayList(2);
			}
			secondaryIndices.add(imd);
		}

		public int getDepth() {
			return depth;
		}

		public String getItemType() {
			return myFieldMetaData.getItemType().getName();
		}

		public String getName() {
			return myFieldMetaData.getName();
		}

		public int getPrimaryIndexCount() {
			return primaryIndices == null ? 0 : primaryIndices.size();
		}
		public Iterator getPrimaryIndices() {
			return primaryIndices == null
				? Collections.EMPTY_LIST.iterator()
				: primaryIndices.iterator();
		}

		public int getSecondaryIndexCount() {
			return secondaryIndices == null ? 0 : secondaryIndices.size();
		}

		public Iterator getSecondaryIndices() {
			return secondaryIndices == null
				? Collections.EMPTY_LIST.iterator()
				: secondaryIndices.iterator();
		}

		public String getType() {
			return myFieldMetaData.getTypeMetaData().getName();
		}
          
		public boolean isCollection() {
			return myFieldMetaData.getTypeMetaData().isCollection();
		}
	}
}
