package com.meltenia.persistence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Static factories for EntityManagerFactory instances backed by the postgres or h2 persistence
 * units.
 */
public class EMFactories {


    /**
     * Creates a {@link javax.persistence.EntityManagerFactory} using the settings of the
     * {@code postgres-persistence-unit}.
     *
     * @return {@link javax.persistence.EntityManagerFactory}
     */
    public static EntityManagerFactory createDBServerEMFFactory() {
        return Persistence.createEntityManagerFactory("postgres-persistence-unit");
    }

    /**
     * Creates a {@link javax.persistence.EntityManagerFactory} for a PostgreSQL server using the
     * following settings:
     * <ul>
     *     <li><b>url</b>: jdbc:postgresql://{@code url}</li>
     *     <li><b>username</b>: {@code username}</li>
     *     <li><b>password</b>: {@code password}</li>
     * </ul>
     *
     * @param url      host, port and database part of the JDBC URL
     * @param username database user
     * @param password database password
     * @return {@link javax.persistence.EntityManagerFactory}
     */
    public static javax.persistence.EntityManagerFactory createPostgresSQLServerEMFFactory(String url, String username, String password) {
        String jdbcURL = String.format("jdbc:postgresql://%s", url);
        // Map.of rejects null values, so a null username or password throws NullPointerException
        // before the factory is built.
        return Persistence.createEntityManagerFactory(
                "postgres-persistence-unit", Map.of(
                        "javax.persistence.jdbc.url", jdbcURL,
                        "javax.persistence.jdbc.user", username,
                        "javax.persistence.jdbc.password", password));
    }

    /**
     * Creates a {@link javax.persistence.EntityManagerFactory} configured for an In-Memory H2 DB.
     *
     * @return {@link javax.persistence.EntityManagerFactory}
     */
    public static javax.persistence.EntityManagerFactory createH2InMemoryEMFFactory() {
        return Persistence.createEntityManagerFactory("h2-persistence-unit");
    }

    /**
     * Creates a {@link javax.persistence.EntityManagerFactory} configured for a file based H2 DB.
     *
     * @param rootPath path to persist data in
     * @return {@link javax.persistence.EntityManagerFactory}
     */
    public static javax.persistence.EntityManagerFactory createH2FileEMFactory(Path rootPath) {
        // The database file goes inside rootPath, so a missing directory or a plain file is
        // rejected here.
        if (!Files.isDirectory(rootPath)) {
            throw new IllegalArgumentException("Path is not a directory: " + rootPath);
        }
        // For rootPath "/data" the URL is "jdbc:h2:file:/data/meltenia-db".
        String jdbcURL = String.format("jdbc:h2:file:%s/meltenia-db", rootPath);
        return createH2FileEMFFactory(jdbcURL);
    }

    /**
     * Creates a {@link javax.persistence.EntityManagerFactory} configured for H2 DB in mixed mode.
     *
     * @param rootPath path to persist data in
     * @return {@link javax.persistence.EntityManagerFactory}
     */
    public static javax.persistence.EntityManagerFactory createH2ServerFileEMFactory(Path rootPath) {
        if (!Files.isDirectory(rootPath)) {
            throw new IllegalArgumentException("Path is not a directory: " + rootPath);
        }
        // AUTO_SERVER=TRUE lets several processes open the same H2 file at once; the first to
        // connect serves the others.
        String jdbcURL = String.format("jdbc:h2:file:%s/meltenia-db;AUTO_SERVER=TRUE", rootPath);
        return createH2FileEMFFactory(jdbcURL);
    }

    /**
     * Overrides only the JDBC URL; all other settings come from h2-persistence-unit.
     */
    private static javax.persistence.EntityManagerFactory createH2FileEMFFactory(String jdbcURL) {
        return Persistence.createEntityManagerFactory("h2-persistence-unit",
                Map.of("javax.persistence.jdbc.url", jdbcURL));
    }
}
