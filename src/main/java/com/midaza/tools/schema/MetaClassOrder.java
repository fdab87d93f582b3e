/*
 * Orders MetaClasses so that classes embedded in another, either as a class member's type or as
 * the item class of a class-list container member, are related as successors of that class.
 * EmbeddedMembersIterator yields those successor classes lazily, and EmbeddedMembersRelation hands
 * one to the OrderSearcher for each class it explores. The constructor runs the whole search over
 * the given classes, so getInOrder only reads the finished result. A back edge met during the
 * search throws CycleException naming the class it points to.
 */
package com.midaza.tools.schema;

import com.midaza.rt.util.graph.OrderSearcher;
import com.midaza.rt.util.graph.SuccRelation;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class can be used to order a list of MetaClasses by their
 * embedded-object references. The method getInOrder returns an iterator that
 * will traverse the list in that order. If a cycle is detected in the list, an
 * exception is thrown.
 */

public class MetaClassOrder {
	static class EmbeddedMembersIterator implements Iterator {
		final Enumeration metaMembers;

		private MetaClass nextEmbeddedMember;

		EmbeddedMembersIterator(MetaClass metaClass) {
			metaMembers = metaClass.getMetaMembers();
			// The next match is fetched ahead of time, so hasNext only has to test the cached
			// value.
			nextEmbeddedMember = findNextEmbedded();
		}

		/**
		 * Only the class's own declared members are scanned, not inherited ones. Members whose
		 * type or item class is null are skipped, and container members count only when their type
		 * is a MetaClassList.
		 */
		private MetaClass findNextEmbedded() {
			while (metaMembers.hasMoreElements()) {
				Object m = metaMembers.nextElement();
				if ( m instanceof MetaClassMember) {
					MetaClass mc = (MetaClass) ((MetaClassMember) m).getMemberType();
					if (mc != null)
						return mc;
					continue;
				}
				if ( m instanceof MetaContainerMember) {
					MetaType mt = ((MetaContainerMember) m).getMemberType();
					if ( mt instanceof MetaClassList) {
						MetaClass itemClass = (MetaClass) ((MetaClassList) mt)
								.getMetaTypeOfListItems();
						if (itemClass != null)
							return itemClass;
					}
				}
			}
			return null;
		}
		public boolean hasNext() {
			return nextEmbeddedMember != null;
		}
		public Object next() {
			if (nextEmbeddedMember == null) {
				throw new NoSuchElementException("No more embedded members.");
			}
			MetaClass nem = nextEmbeddedMember;
			nextEmbeddedMember = findNextEmbedded();
			return nem;
		}
		public void remove() {
			throw new RuntimeException("not supported");
		}
	}

	static class EmbeddedMembersRelation implements SuccRelation {

		/**
		 * @see com.midaza.rt.util.graph.SuccRelation#getSuccessors(Object)
		 */
		public Iterator getSuccessors(Object v) {
			return new EmbeddedMembersIterator((MetaClass) v);
		}

	}

	public static class CycleException extends RuntimeException {
		private MetaClass causingMetaClass;

		CycleException(MetaClass mc) {
			super( "There is a cycle including class " + mc.getClassName());
			causingMetaClass = mc;
		}

		public MetaClass getCausingMetaClass() {
			return causingMetaClass;
		}
	}

	private OrderSearcher searcher = new OrderSearcher(
			new EmbeddedMembersRelation()) {
		// A back edge means the embedding graph has a cycle, so the search stops and the
		// constructor throws.
		public void onBackEdge(Object edgeTo) {
			throw new MetaClassOrder.CycleException((MetaClass) edgeTo);
		}
	};

	public MetaClassOrder(Iterator i) {
		searcher.visitAll(i);
	}

	public Iterator getInOrder() {
		return searcher.getInOrder();
	}
}
