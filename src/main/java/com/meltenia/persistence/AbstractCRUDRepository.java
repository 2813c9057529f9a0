/*
 * Runs create, update and delete for Long-keyed entities on one JPA EntityManager. Every write,
 * close and flush goes through doTransaction, which begins, runs, flushes, commits and rolls back
 * anything left active, so writes on the same EntityManager must not nest. Subclasses supply
 * findById and findAll, mostly through the protected class-based lookup.
 */
package com.meltenia.persistence;

import com.meltenia.data.project.IdEntity;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractCRUDRepository<T extends IdEntity> implements CRUDRepository<T, Long> {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Shared by every operation; EMProjectRepository hands the same instance to its
     * GraphDataBlobRepository, so both see one transaction.
     */
    protected final EntityManager em;

    public AbstractCRUDRepository(EntityManager em) {
        this.em = em;
    }

    @Override
    public void save(T t) throws TransactionException {
        doTransaction(() -> {
            // A null id marks an entity never saved, which persist inserts; otherwise merge copies
            // its state onto the managed copy.
            if (t.getId() == null)
                em.persist(t);
            else
                em.merge(t);
        });
    }

    @Override
    public void delete(T t) throws TransactionException {
        doTransaction(() -> {
            if (t.getId() != null)
                em.remove(t);
        });
    }

    @Override
    public void update(T t) throws TransactionException {
        doTransaction(() -> em.merge(t));
    }

    protected Optional<T> findById(Class<T> clazz, Long id) {
        // A null id returns empty without calling find, which rejects a null key.
        if (id != null)
            return Optional.ofNullable(getEm().find(clazz, id));

        return Optional.empty();
    }

    public EntityManager getEm() {
        return em;
    }

    /**
     * Runs the action between begin and commit, and rolls back when either fails. Only
     * PersistenceException is logged and wrapped in TransactionException; other exceptions
     * propagate unchanged.
     */
    protected void doTransaction(Runnable transaction) throws TransactionException {
        try {
            em.getTransaction().begin();
            transaction.run();
            // Skipped when the action itself closed the EntityManager, as close does.
            if (em.isOpen())
                em.flush();
            em.getTransaction().commit();
        } catch (PersistenceException e) {
            logger.error("Error while executing transaction.", e);
            throw new TransactionException(e.getMessage(), e);
        } finally {
            // A failed action or commit leaves the transaction active on the shared EntityManager.
            if (em.isOpen() && em.getTransaction().isActive())
                em.getTransaction().rollback();
        }
    }

    @Override
    public void close() throws TransactionException {
        if (em.isOpen()) {
            doTransaction(() -> {
                // Flushing before close sends pending changes while the EntityManager is still
                // usable.
                em.flush();
                em.close();
            });
        }
    }

    @Override
    public void flush() throws TransactionException {
        if (em.isOpen()) {
            doTransaction(em::flush);
        }
    }
}
