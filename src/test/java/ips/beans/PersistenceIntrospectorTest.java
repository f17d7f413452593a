/*
 * Checks the bean info that the persistence introspector builds from the JPA and display
 * annotations of the test entities. The first test covers an entity with a generated id: its
 * property sets, its immutable and hidden properties, id handling, and the values copied from
 * getter annotations. The second covers a composite embedded id, a primitive long id, and a class
 * without display annotations.
 */
package ips.beans;

import static org.junit.Assert.*;

import ips.beans.Entities.*;

import java.beans.PropertyDescriptor;
import java.util.*;

import org.junit.Test;

public class PersistenceIntrospectorTest {

	@Test
	public void describesEntityFromGetterAndClassAnnotations() throws Exception {
		ExtBeanInfo bi = PersistenceIntrospector.getPersistenceBeanInfo(Member.class, true);
		assertEquals(Member.class, bi.getBeanDescriptor().getBeanClass());
		assertEquals("id", bi.getIdPropertyDescriptor().getName());
		assertTrue(bi.isIdGenerated());
		assertFalse(bi.isIdEmbedded());
		assertNull(bi.getEmbeddedIdBeanInfo());
		Set<String> names = Set.of("id", "version", "name", "code", "email", "age", "active", "level", "height",
				"birth", "group", "tags", "profile");
		assertEquals(names, bi.getPersistencePropertyNames());
		assertEquals(names.size(), bi.getPersistencePropertyDescriptors().length);
		assertEquals(names.size(), bi.getExtPersistencePropertyDescriptors().size());
		// The plain bean properties exceed the persistent ones by two: the transient label and the
		// class property that every bean gets from getClass.
		assertEquals(names.size() + 2, bi.getPropertyDescriptors().length);
		assertNull(bi.getPersistencePropertyDescriptor("label"));
		Set<String> immutable = new HashSet<>();
		for (PropertyDescriptor pd : bi.getObjectImmutablePropertyDescriptors()) {
			immutable.add(pd.getName());
		}
		assertEquals(Set.of("id", "code"), immutable);
		assertEquals(List.of("version"), bi.getHiddenProperties());

		Member m = new Member();
		m.setId(5L);
		assertEquals(5L, bi.getIdValue(m));
		// The string is converted to the id property's type, so a Long id gives 7L; a primitive
		// long id gives the boxed 3L below.
		assertEquals(7L, bi.createIdValueByString("7"));
		// The identifier's query map holds the class name under _class and the id value under _id.
		assertEquals(Map.of("_class", Member.class.getName(), "_id", 5L),
				bi.getPersistenceObjectIdentifier(m).toQueryMap());
		assertArrayEquals(new String[] { "name", "group" }, bi.getPreferredDisplayOrder());
		assertEquals("test.Labels", bi.getResourceBundleName());
		PropertyDescriptor height = bi.getPersistencePropertyDescriptor("height");
		// Annotation values are stored in the descriptor under the annotation's fully qualified
		// type name; a property without the annotation has no such value.
		assertEquals("member.height", height.getValue("ipsk.util.ResourceKey"));
		assertEquals("m", height.getValue("ipsk.beans.Unit"));
		assertNull(bi.getPersistencePropertyDescriptor("age").getValue("ipsk.beans.Unit"));
	}

	@Test
	public void describesEmbeddedAndPrimitiveIds() throws Exception {
		ExtBeanInfo bi = PersistenceIntrospector.getPersistenceBeanInfo(Entry.class, true);
		assertTrue(bi.isIdEmbedded());
		assertFalse(bi.isIdGenerated());
		ExtBeanInfo key = bi.getEmbeddedIdBeanInfo();
		assertEquals(EntryKey.class, key.getBeanDescriptor().getBeanClass());
		assertEquals(Set.of("a", "b"), key.getPersistencePropertyNames());

		ExtBeanInfo tag = PersistenceIntrospector.getPersistenceBeanInfo(Tag.class, false);
		assertEquals(3L, tag.createIdValueByString("3"));
		// Without the class annotations both getters give null, not an empty value.
		assertNull(tag.getPreferredDisplayOrder());
		assertNull(tag.getResourceBundleName());
	}
}
