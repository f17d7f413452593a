// Part of the example application of the beanweb library.
package example.persons;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.*;

/** A team and its members. */
@Entity
public class Team {
    private Long id;
    private String name;
    /**
     * Inverse side of Person.team, which owns the relationship, so adding a person here alone does
     * not set that person's team.
     */
    private List<Person> members = new ArrayList<>();

    public Team() {}
    public Team(String name) { this.name = name; }

    @Id @GeneratedValue
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @OneToMany(mappedBy = "team")
    public List<Person> getMembers() { return members; }
    public void setMembers(List<Person> members) { this.members = members; }

    /**
     * Gives the name, e.g. 'Red' for a seeded team.
     */
    @Override
    public String toString() { return name; }
}
