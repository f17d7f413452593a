/*
 * Checks the converter that writes request parameter maps into entities: plain and compound form
 * fields, relationships given by the related entity's id, embedded ids, and permission checks. The
 * shared factory is filled once with teams, tags and profiles of ids 1 and 2. Each test runs in
 * its own transaction, which is rolled back afterwards, so anything a test persists never reaches
 * another test. Parameter maps come from params, and conversion errors are checked through
 * assertError.
 */
package ips.beans;

import static org.junit.Assert.*;

import ips.beans.Entities.*;
import ipsk.beans.*;
import ipsk.beans.validation.ValidationResult;
import ipsk.persistence.SecurityManager;
import ipsk.util.LocalizableMessage;
import ipsk.webapps.PermissionDeniedException;

import java.beans.PropertyDescriptor;
import java.util.*;

import javax.persistence.*;
import javax.servlet.http.HttpServletRequest;

import org.junit.*;
import org.springframework.mock.web.MockHttpServletRequest;

public class PersistenceMapConverterTest {

	/**
	 * The checks pass unless deny is set; denyMerge fails only the object-level merge check and
	 * leaves reads and per-property merges allowed.
	 */
	static class Sm implements SecurityManager {
		boolean deny, denyMerge;

		void check() throws PermissionDeniedException {
			if (deny) {
				throw new PermissionDeniedException();
			}
		}

		public void checkReadPermission(HttpServletRequest r, Object o) throws PermissionDeniedException {
			check();
		}

		public void checkMergePermission(HttpServletRequest r, Object o) throws PermissionDeniedException {
			if (denyMerge) {
				throw new PermissionDeniedException();
			}
			check();
		}

		public void checkMergePermission(HttpServletRequest r, Object o, PropertyDescriptor pd)
				throws PermissionDeniedException {
			check();
		}
	}

	static EntityManagerFactory emf;
	EntityManager em;
	Sm sm = new Sm();
	HttpServletRequest req = new MockHttpServletRequest();
	PersistenceMapConverter<Object> conv = new PersistenceMapConverter<>();

	@BeforeClass
	public static void createData() {
		// These rows are committed, so the rollback after each test keeps them for every test.
		emf = Persistence.createEntityManagerFactory("beans");
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		// Ids are set by hand because these entities have no generated id; the tests refer to them
		// through group.id, tags.id and profile.id.
		for (long i = 1; i <= 2; i++) {
			Team t = new Team();
			t.setId(i);
			Tag g = new Tag();
			g.setId(i);
			Profile p = new Profile();
			p.setId(i);
			em.persist(t);
			em.persist(g);
			em.persist(p);
		}
		em.getTransaction().commit();
		em.close();
	}

	@AfterClass
	public static void closeFactory() {
		emf.close();
	}

	@Before
	public void begin() {
		em = emf.createEntityManager();
		em.getTransaction().begin();
	}

	@After
	public void rollback() {
		// Rolling back undoes whatever a test persisted or changed, so the tests do not depend on
		// their order.
		em.getTransaction().rollback();
		em.close();
	}

	/** Name, value pairs; several values of one name are separated by '|'. */
	static Map<String, String[]> params(String... kv) {
		Map<String, String[]> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			// The limit -1 keeps empty strings, so an empty value gives one empty string, and
			// "1|2" gives two values.
			m.put(kv[i], kv[i + 1].split("\\|", -1));
		}
		return m;
	}

	/**
	 * Expects a failed property with the key validation.field.wrong_<format>_format, which must
	 * resolve in the message's bundle, and expects the first raw value to be kept among the failed
	 * properties.
	 */
	static void assertError(ValidationResult vr, String property, String format, String firstRawValue) {
		PropertyValidationResult r = vr.getPropertyValidationResult(property);
		assertFalse(r.isValid());
		LocalizableMessage msg = r.getValidationMessage();
		assertEquals("validation.field.wrong_" + format + "_format", msg.getKey());
		assertNotNull(ResourceBundle.getBundle(msg.getBundle()).getString(msg.getKey()));
		assertEquals(firstRawValue, r.getFailedProperties().get(property)[0]);
	}

	@Test
	public void convertsFormFieldsAndCollectsConversionErrors() throws Exception {
		Member m = new Member();
		// Compound fields use name._part: height._cm is converted from centimetres into the metre
		// unit, and the birth parts build one date in the default time zone, like the Calendar
		// below.
		BeanModel<Object> bm = conv.createBeanModel(m, params("name", "Ann", "age", "42", "active", "true", "level",
				"GOLD", "height._cm", "175", "email", "ann@example.org, bob@example.org", "birth._day", "24",
				"birth._month", "12", "birth._year", "2020", "birth._hour_of_day", "13", "birth._minute", "5",
				"birth._second", "6", "birth._millisecond", "7"), em, false, req, sm);
		assertSame(m, bm.getBean());
		// A conversion without errors leaves no validation result rather than a VALID one.
		assertNull(bm.getValidationResult());
		assertEquals("Ann", m.getName());
		assertEquals(Integer.valueOf(42), m.getAge());
		assertTrue(m.isActive());
		assertEquals(Level.GOLD, m.getLevel());
		assertEquals(1.75, m.getHeight(), 1e-9);
		assertEquals("ann@example.org, bob@example.org", m.getEmail());
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2020, Calendar.DECEMBER, 24, 13, 5, 6);
		c.set(Calendar.MILLISECOND, 7);
		Date birth = c.getTime();
		assertEquals(birth, m.getBirth());

		// On the same bean, valid fields are written while failing ones keep their old value, and
		// empty strings set age and level to null. Day 31 of month 2 fails as a date and is
		// reported with the day value, the field's first raw value.
		bm = conv.createBeanModel(m, params("name", "Bob", "age", "", "level", "", "height._cm", "1.7x",
				"email", "bob@", "birth._day", "31", "birth._month", "2", "birth._year", "2021"), em, false, req, sm);
		assertEquals("Bob", m.getName());
		assertNull(m.getAge());
		assertNull(m.getLevel());
		assertEquals(1.75, m.getHeight(), 1e-9);
		assertEquals(birth, m.getBirth());
		assertEquals("ann@example.org, bob@example.org", m.getEmail());
		ValidationResult vr = bm.getValidationResult();
		assertEquals(ValidationResult.Type.ERRORS, vr.getType());
		assertError(vr, "height", "number", "1.7x");
		assertError(vr, "email", "email", "bob@");
		assertError(vr, "birth", "date", "31");
		assertNull(vr.getPropertyValidationResult("name"));

		// An hour of 25 gives the time format error, not the date one, and again leaves birth
		// unchanged.
		bm = conv.createBeanModel(m, params("birth._day", "1", "birth._month", "1", "birth._year", "2000",
				"birth._hour_of_day", "25"), em, false, req, sm);
		assertError(bm.getValidationResult(), "birth", "time", "1");
		assertEquals(birth, m.getBirth());
	}

	@Test
	public void setsRelationshipsAndTheirInverseSidesWhenPersisting() throws Exception {
		Member m = new Member();
		// tags.id carries two values for the many-to-many; group.id and profile.id carry one value
		// each.
		Map<String, String[]> p = params("name", "Ann", "code", "A1", "age", "3", "group.id", "1", "tags.id", "1|2",
				"profile.id", "1");
		BeanModel<Object> bm = new BeanModel<>(m);
		// The prepersist pass writes name and code, the columns marked not nullable or not
		// updatable, and leaves age and group unset until the entity is managed.
		assertTrue(conv.createPrepersistBeanModel(m, p, bm));
		assertEquals("Ann", m.getName());
		assertEquals("A1", m.getCode());
		assertNull(m.getAge());
		assertNull(m.getGroup());
		em.persist(m);
		// With m managed, the rest is written and related entities are looked up by id; m is also
		// added to each inverse collection and set as the profile's member, as the asserts below
		// check.
		conv.applyToBeanModel(bm, p, em, true, req, sm);
		assertEquals(Integer.valueOf(3), m.getAge());
		Team t1 = em.find(Team.class, 1L);
		Tag g2 = em.find(Tag.class, 2L);
		Profile pr = em.find(Profile.class, 1L);
		assertSame(t1, m.getGroup());
		assertTrue(t1.getMembers().contains(m));
		assertEquals(List.of(em.find(Tag.class, 1L), g2), m.getTags());
		assertTrue(g2.getMembers().contains(m));
		assertSame(pr, m.getProfile());
		assertSame(m, pr.getMember());

		Team t2 = em.find(Team.class, 2L);
		// Setting the collection from the inverse side moves m from team 1 to team 2 by changing
		// its owning group property.
		conv.createBeanModel(t2, params("members.id", m.getId().toString()), em, true, req, sm);
		assertEquals(List.of(m), t2.getMembers());
		assertSame(t2, m.getGroup());

		// ids that match no entity leave the to-one relationships as they are
		conv.applyToBeanModel(bm, params("group.id", "99", "profile.id", "99"), em, true, req, sm);
		assertSame(t2, m.getGroup());
		assertSame(pr, m.getProfile());

		// Flushing and clearing force a reload from the database, so the asserts see what was
		// stored on the owning sides.
		em.flush();
		em.clear();
		m = em.find(Member.class, m.getId());
		assertEquals(Long.valueOf(2), m.getGroup().getId());
		assertEquals(2, m.getTags().size());
		assertEquals(Long.valueOf(1), m.getProfile().getId());
	}

	@Test
	public void fillsEmbeddedIdAndStopsWhenPermissionIsDenied() throws Exception {
		Entry e = new Entry();
		// The embedded id starts as null, so the converter must create the key before filling id.a
		// and id.b.
		conv.createBeanModel(e, params("id.a", "x", "id.b", "3", "note", "n"), em, false, req, sm);
		assertEquals("x", e.getId().getA());
		assertEquals(3, e.getId().getB());
		assertEquals("n", e.getNote());

		// With deny set, the failed check surfaces as the cause of a MapConverterException.
		sm.deny = true;
		MapConverterException ex = assertThrows(MapConverterException.class,
				() -> conv.createBeanModel(new Member(), params("group.id", "1"), em, false, req, sm));
		assertTrue(ex.getCause() instanceof PermissionDeniedException);

		sm.deny = false;
		// Only the object-level merge check fails now; the inverse-side update is refused before
		// m's group is set.
		sm.denyMerge = true;
		Member m = new Member();
		m.setName("Ann");
		em.persist(m);
		assertThrows(MapConverterException.class, () -> conv.createBeanModel(em.find(Team.class, 1L),
				params("members.id", m.getId().toString()), em, true, req, sm));
		assertNull(m.getGroup());
	}

	/**
	 * Not an entity: its one property is not nullable, so the prepersist pass converts it.
	 */
	public static class Fixed {
		Integer n;
		@Column(nullable = false)
		public Integer getN() { return n; }
		public void setN(Integer v) { n = v; }
	}

	@Test
	public void prepersistFailureTurnsAValidResultIntoErrors() throws Exception {
		BeanModel<Object> bm = new BeanModel<>(new Fixed());
		// A VALID result given in advance must become ERRORS when the prepersist conversion fails.
		bm.setValidationResult(new ValidationResult(ValidationResult.Type.VALID));
		assertTrue(conv.createPrepersistBeanModel(bm.getBean(), params("n", "x"), bm));
		assertEquals(ValidationResult.Type.ERRORS, bm.getValidationResult().getType());
		assertError(bm.getValidationResult(), "n", "number", "x");
	}

	@Test
	public void setBeanPropertiesWritesResolvablePropertiesAndPrepersistOnlyFixedColumns() throws Exception {
		Member m = new Member();
		m.setAge(1);
		// Without a bean model, the related entities are set but the inverse sides are not
		// updated, so team 2's member list stays empty.
		assertSame(m, conv.setBeanProperties(m, params("name", "Ann", "age", "", "group.id", "2", "tags.id", "1"), em,
				false, req, sm));
		assertEquals("Ann", m.getName());
		assertNull(m.getAge());
		assertEquals(Long.valueOf(2), m.getGroup().getId());
		assertTrue(m.getGroup().getMembers().isEmpty());
		assertEquals(1, m.getTags().size());
		// With no validation result to collect errors, a bad number throws
		// NumberConversionException.
		assertThrows(NumberConversionException.class,
				() -> conv.setBeanProperties(m, params("age", "x"), em, false, req, sm));

		assertFalse(conv.createPrepersistBeanModel(new Team(), params("id", "3"), new BeanModel<>(null)));
	}

	@Test
	public void relationshipParametersMustNameOneIdOfTheRelatedType() throws Exception {
		// group.code names a Team property that is not its id, tags.members names no id, and two
		// values for group.id give two ids to a single-valued relationship; each must fail.
		for (Map<String, String[]> p : List.of(params("group.code", "1"), params("tags.members", "1"),
				params("group.id", "1|2"))) {
			assertThrows(MapConverterException.class,
					() -> conv.createBeanModel(new Member(), p, em, false, req, sm));
		}
	}
}
