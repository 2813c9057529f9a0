/*
 * Generic contract for saving, deleting and finding entities by id; writing methods, close and
 * flush may fail with TransactionException.
 */
package com.meltenia.persistence;

import java.util.List;
import java.util.Optional;

public interface CRUDRepository<T, Id> {

    void save(T t) throws TransactionException;

    void delete(T t) throws TransactionException;

    void update(T t) throws TransactionException;

    Optional<T> findById(Id id);

    List<T> findAll();

    void close() throws TransactionException;

    void flush() throws TransactionException;

}
