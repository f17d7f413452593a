// Part of the example application of the beanweb library.
package example.persons;

import ipsk.beans.Unit;
import ipsk.beans.validation.EMail;

import java.util.Date;

import javax.persistence.*;

/** A person; the JPA annotations sit on the getters, where the library reads them. */
@Entity
public class Person {
    public enum Role { MEMBER, LEAD, GUEST }

    private Long id;
    private String name;
    private String email;
    private Date birthday;
    private Double height;
    private boolean active;
    private Role role;
    private Team team;

    @Id @GeneratedValue
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    @Column(nullable = false, length = 40)
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @EMail
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    @Temporal(TemporalType.DATE)
    public Date getBirthday() { return birthday; }
    public void setBirthday(Date birthday) { this.birthday = birthday; }

    /** Height in metres; the edit form shows it in cm. */
    @Unit("m")
    public Double getHeight() { return height; }
    public void setHeight(Double height) { this.height = height; }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    @Enumerated(EnumType.STRING)
    public Role getRole() { return role; }
    public void setRole(Role role) { this.role = role; }

    @ManyToOne
    public Team getTeam() { return team; }
    public void setTeam(Team team) { this.team = team; }
}
