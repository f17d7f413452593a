/*
 * Test entities mapped by annotations on their getters, so JPA uses property access. Member holds
 * plain, enum, measured and date values and owns three relationships whose inverse sides are Team,
 * Tag and Profile. Entry keeps a composite key in the embeddable EntryKey. The tests expect
 * version to be hidden, id and code to be immutable, and the transient label to be left out of the
 * persistent properties.
 */
package ips.beans;

import ipsk.beans.Unit;
import ipsk.beans.validation.EMail;
import ipsk.util.PreferredDisplayOrder;
import ipsk.util.ResourceBundleName;
import ipsk.util.ResourceKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.*;

/** Test entities: members of a team, with tags and a profile, and an entry with an embedded id. */
public class Entities {

	/**
	 * The converter sets a constant from a parameter holding its name, such as GOLD, and sets null
	 * from an empty value.
	 */
	public enum Level { BASIC, GOLD }

	/**
	 * The class annotations give the display order and label bundle that the introspector test
	 * reads back.
	 */
	@Entity(name = "Member")
	@PreferredDisplayOrder({ "name", "group" })
	@ResourceBundleName("test.Labels")
	public static class Member {
		Long id; int version; String name, code, email; Integer age; boolean active; Level level;
		Double height; Date birth; Team group; List<Tag> tags = new ArrayList<>(); Profile profile;

		// Generated id: it stays null until persist assigns one, which the converter tests then
		// use as a parameter value.
		@Id @GeneratedValue
		public Long getId() { return id; }
		public void setId(Long v) { id = v; }
		// The introspector test expects this as the only hidden property.
		@Version
		public int getVersion() { return version; }
		public void setVersion(int v) { version = v; }
		@Column(nullable = false)
		public String getName() { return name; }
		public void setName(String v) { name = v; }
		// Not updatable, so the converter writes it before persist, and the introspector lists it
		// with id as immutable.
		@Column(updatable = false)
		public String getCode() { return code; }
		public void setCode(String v) { code = v; }
		// The converter test expects a comma-separated pair of addresses to pass and one without a
		// domain to fail with the email format error.
		@EMail
		public String getEmail() { return email; }
		public void setEmail(String v) { email = v; }
		public Integer getAge() { return age; }
		public void setAge(Integer v) { age = v; }
		public boolean isActive() { return active; }
		public void setActive(boolean v) { active = v; }
		public Level getLevel() { return level; }
		public void setLevel(Level v) { level = v; }
		// Values are kept in metres: the converter turns height._cm 175 into 1.75, and both
		// annotation values end up in the property descriptor.
		@Unit("m") @ResourceKey("member.height")
		public Double getHeight() { return height; }
		public void setHeight(Double v) { height = v; }
		public Date getBirth() { return birth; }
		public void setBirth(Date v) { birth = v; }
		@ManyToOne
		public Team getGroup() { return group; }
		public void setGroup(Team v) { group = v; }
		// The list starts empty rather than null, so tag ids can be added to it.
		@ManyToMany
		public List<Tag> getTags() { return tags; }
		public void setTags(List<Tag> v) { tags = v; }
		@OneToOne
		public Profile getProfile() { return profile; }
		public void setProfile(Profile v) { profile = v; }
		// Kept out of the persistent properties; the empty setter only makes label a read-write
		// bean property, which the introspector still counts.
		@Transient
		public String getLabel() { return name + code; }
		public void setLabel(String v) { }
	}

	@Entity(name = "Team")
	public static class Team {
		Long id; List<Member> members = new ArrayList<>();

		@Id
		public Long getId() { return id; }
		public void setId(Long v) { id = v; }
		/**
		 * Inverse side: JPA stores only Member.group, so the converter updates both ends itself,
		 * as its test checks.
		 */
		@OneToMany(mappedBy = "group")
		public List<Member> getMembers() { return members; }
		public void setMembers(List<Member> v) { members = v; }
	}

	@Entity(name = "Tag")
	public static class Tag {
		/**
		 * Primitive id: converting the id string must still give a boxed Long.
		 */
		long id; List<Member> members = new ArrayList<>();

		@Id
		public long getId() { return id; }
		public void setId(long v) { id = v; }
		@ManyToMany(mappedBy = "tags")
		public List<Member> getMembers() { return members; }
		public void setMembers(List<Member> v) { members = v; }
	}

	@Entity(name = "Profile")
	public static class Profile {
		Long id; Member member;

		@Id
		public Long getId() { return id; }
		public void setId(Long v) { id = v; }
		@OneToOne(mappedBy = "profile")
		public Member getMember() { return member; }
		public void setMember(Member v) { member = v; }
	}

	@Embeddable
	public static class EntryKey implements Serializable {
		String a; int b;

		public String getA() { return a; }
		public void setA(String v) { a = v; }
		public int getB() { return b; }
		public void setB(int v) { b = v; }
		/**
		 * Value equality on both fields, which JPA requires of a composite key along with
		 * Serializable.
		 */
		public boolean equals(Object o) { return o instanceof EntryKey && Objects.equals(a, ((EntryKey) o).a) && b == ((EntryKey) o).b; }
		public int hashCode() { return Objects.hash(a, b); }
	}

	@Entity(name = "Entry")
	public static class Entry {
		EntryKey id; String note;

		/**
		 * The converter fills this key from id.a and id.b parameters.
		 */
		@EmbeddedId
		public EntryKey getId() { return id; }
		public void setId(EntryKey v) { id = v; }
		public String getNote() { return note; }
		public void setNote(String v) { note = v; }
	}
}
