/*
 * Persistent, JSON-mappable reference to an algorithm by name and type, resolved to its annotated
 * class through Algorithms. It is written to JSON as the bare name and built from a name by the
 * same lookup. Equality and hash use name and type, not the generated id, so a stored and a fresh
 * descriptor for one algorithm compare equal.
 */
package com.meltenia.data.conf;

import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class AlgorithmDescriptor {

    /**
     * Generated by the persistence layer; null until the entity is saved.
     */
    @Id
    @GeneratedValue
    private Long id;
    @Column(name="algorithm_type", nullable = false)
    private MelteniaStrategyAlgorithm.Type type;
    @Column(name="algorithm_name", nullable = false)
    private String name;

    public AlgorithmDescriptor(String name, MelteniaStrategyAlgorithm.Type type){
        this.name = name;
        this.type = type;
    }

    public AlgorithmDescriptor(){

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Only the name is written to JSON, so id and type are not in the output; fromName restores
     * the type when reading.
     */
    @JsonValue
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MelteniaStrategyAlgorithm.Type getType() {
        return type;
    }

    public void setType(MelteniaStrategyAlgorithm.Type type) {
        this.type = type;
    }

    @JsonIgnore
    public <T extends MelteniaAlgorithm> Class<T> getAlgorithmClass(){
        return Algorithms.getAlgorithmClass(this);
    }

    @JsonIgnore
    public String getFullName(){
        // Throws AlgorithmNotFoundException through getAlgorithmClass when no enabled,
        // instantiable class matches name and type.
        return getAlgorithmClass().getAnnotation(MelteniaStrategyAlgorithm.class).fullName();
    }

    @Override
    public String toString() {
        return String.format("AlgorithmDescriptor(%d, %s, %s)", this.id, this.type, this.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (obj instanceof AlgorithmDescriptor){
            AlgorithmDescriptor other = (AlgorithmDescriptor)obj;
            return this.name.equals(other.name) && this.type.equals(other.type);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @JsonCreator
    public static AlgorithmDescriptor fromName(String name){
        return Algorithms.fromName(name);
    }

}
