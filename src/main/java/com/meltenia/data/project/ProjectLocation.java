package com.meltenia.data.project;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Where a project lives: its local path and, optionally, the remote it is cloned from, with the
 * branch and the credentials to use. Paths and the remote are stored as text.
 */
@Entity(name = "project_location")
@Table(name = "project_locations")
public class ProjectLocation {

    @Id
    @Column(name = "id", updatable = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "location", nullable = false)
    private String location;

    @Column(name = "remote_location")
    private String remoteLocation;

    @Column(name = "branch")
    private String branch;

    @Column(name = "username")
    private String username;

    @Column(name = "password")
    private String password;

    public ProjectLocation(String location, String remoteLocation, String branch, String username, String password) {
        this.location = location;
        this.remoteLocation = remoteLocation;
        this.branch = branch;
        this.username = username;
        this.password = password;
    }

    /**
     * No-argument constructor for JPA.
     */
    public ProjectLocation() {
    }

    public Path getLocation() {
        return Paths.get(location);
    }

    /**
     * The remote to clone or pull from, or null when there is none.
     */
    public URL getRemoteLocation() {
        if (remoteLocation == null || remoteLocation.isBlank())
            return null;
        try {
            return new URL(remoteLocation);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid remote location: " + remoteLocation, e);
        }
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return String.format("ProjectLocation(%s, %s, %s)", location, remoteLocation, branch);
    }
}
