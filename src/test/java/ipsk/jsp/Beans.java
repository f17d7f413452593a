/*
 * Test beans for the JSP tag tests: a person with properties of many kinds, items linked to it
 * both ways, a bean with a primitive measured value, and one with an embedded key. Getter
 * annotations supply the tags' input hints: not nullable and length limits, a text area, units,
 * resource keys and a non-updatable column. person() returns a fixed, populated Person for the
 * tests to render.
 */
package ipsk.jsp;

import ipsk.beans.Unit;
import ipsk.util.*;
import ipsk.util.annotations.TextAreaView;
import java.util.*;
import javax.persistence.*;

/** Test beans of the tag tests. */
public class Beans {
	public enum Color { RED, GREEN }

	/**
	 * Found by the binary class name that Person names; the age label contains angle brackets,
	 * which need HTML escaping when rendered.
	 */
	public static class Labels extends ListResourceBundle {
		protected Object[][] getContents() {
			return new Object[][] { { "age", "Age <years>" } };
		}
	}

	public static class Item {
		Long id;
		Person owner;
		/**
		 * The public no-argument constructor keeps Item a bean; the package constructor sets the
		 * id for the fixtures.
		 */
		public Item() {}
		Item(long i) { id = i; }
		@Id public Long getId() { return id; }
		public void setId(Long i) { id = i; }
		@ManyToOne public Person getOwner() { return owner; }
		public void setOwner(Person o) { owner = o; }
		/**
		 * Gives item followed by the id, such as item3 for the best item.
		 */
		public String toString() { return "item" + id; }
	}

	@PreferredDisplayOrder({ "name", "age" })
	@ResourceBundleName("ipsk.jsp.Beans$Labels")
	public static class Person {
		Long id;
		String name, notes, code;
		boolean active;
		Boolean verified;
		Color color;
		Date born;
		Double height;
		Integer age;
		// A LinkedHashSet keeps insertion order, so the items come out as item1, item2.
		Set<Item> items = new LinkedHashSet<>();
		Item best;
		@Id @GeneratedValue public Long getId() { return id; }
		public void setId(Long v) { id = v; }
		@Column(nullable = false, length = 40) public String getName() { return name; }
		public void setName(String v) { name = v; }
		// Only rows is set; cols stays -1, which takes the default size.
		@TextAreaView(rows = 2) public String getNotes() { return notes; }
		public void setNotes(String v) { notes = v; }
		@Column(updatable = false) public String getCode() { return code; }
		public void setCode(String v) { code = v; }
		public boolean isActive() { return active; }
		public void setActive(boolean v) { active = v; }
		public Boolean getVerified() { return verified; }
		public void setVerified(Boolean v) { verified = v; }
		public Color getColor() { return color; }
		public void setColor(Color v) { color = v; }
		public Date getBorn() { return born; }
		public void setBorn(Date v) { born = v; }
		@Unit("m") public Double getHeight() { return height; }
		public void setHeight(Double v) { height = v; }
		@ResourceKey("age") public Integer getAge() { return age; }
		public void setAge(Integer v) { age = v; }
		@OneToMany(mappedBy = "owner") public Set<Item> getItems() { return items; }
		public void setItems(Set<Item> v) { items = v; }
		@ManyToOne public Item getBest() { return best; }
		public void setBest(Item v) { best = v; }
	}

	public static class Rod {
		Long id;
		/**
		 * A primitive measured value that starts at 1.13 metres, so it has a value without any
		 * setter call.
		 */
		double len = 1.13;
		@Id public Long getId() { return id; }
		public void setId(Long v) { id = v; }
		@Unit("m") public double getLen() { return len; }
		public void setLen(double v) { len = v; }
	}

	public static class Keyed {
		/**
		 * The key starts with values 1 and 2, so an embedded id is present without setup.
		 */
		Key key = new Key();
		@EmbeddedId public Key getKey() { return key; }
		public void setKey(Key k) { key = k; }
	}

	public static class Key {
		int a = 1, b = 2;
		public int getA() { return a; }
		public void setA(int v) { a = v; }
		public int getB() { return b; }
		public void setB(int v) { b = v; }
	}

	/** A person with id 7, two items (1, 2) and best item 3. */
	public static Person person() {
		Person p = new Person();
		p.id = 7L;
		p.name = "Ann";
		p.notes = "x<y";
		p.code = "C1";
		p.active = true;
		p.color = Color.GREEN;
		// GregorianCalendar counts months from zero, so 2 is the third month; the time uses the
		// default time zone.
		p.born = new GregorianCalendar(2020, 2, 4, 5, 6, 7).getTime();
		p.height = 1.75;
		p.age = 30;
		p.items.add(new Item(1));
		p.items.add(new Item(2));
		// The best item is not among the owned items, so its id 3 differs from theirs.
		p.best = new Item(3);
		return p;
	}
}
