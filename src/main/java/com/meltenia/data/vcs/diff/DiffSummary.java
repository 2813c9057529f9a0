/*
 * Collects edits per changed file, keyed by Blob, with a second index from new path to blob.
 * Because Blob equality uses only the new path, both maps treat one path as one entry. Callers add
 * through put or addAll, read by blob or path, and filter blobs by change type.
 */
package com.meltenia.data.vcs.diff;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class DiffSummary {
    private final Map<Path, Blob> blobNameMap = new HashMap<>();
    private final Map<Blob, List<Edit>> diffs = new HashMap<>();
    private final Function<Blob, List<Edit>> valueInitializer = k -> new ArrayList<>();

    /**
     * An existing equal key keeps its blob in both maps, so a later blob with the same new path
     * but another type adds its edit to the first one's list, and the first blob's type stands.
     */
    public void put(final Blob blob, final Edit edit) {
        this.diffs.computeIfAbsent(blob, valueInitializer).add(edit);
        this.blobNameMap.putIfAbsent(blob.getNewName(), blob);
    }

    public List<Edit> get(final Blob blob) {
        // An unknown blob, or a null one from get(Path) with an unknown name, gets an empty list
        // that is not stored.
        return this.diffs.getOrDefault(blob, new ArrayList<>());
    }

    public List<Edit> get(final String blobNewName) {
        return get(Paths.get(blobNewName));
    }

    public List<Edit> get(final Path blobNewName) {
        return get(this.blobNameMap.get(blobNewName));
    }

    public Optional<Blob> getBlob(final String blobNewName) {
        return getBlob(Paths.get(blobNewName));
    }

    public Optional<Blob> getBlob(final Path blobNewName) {
        // Empty for an unknown path.
        return Optional.ofNullable(this.blobNameMap.getOrDefault(blobNewName, null));
    }

    public void remove(final Blob blob) {
        this.diffs.remove(blob);
        this.blobNameMap.remove(blob.getNewName());
    }

    /**
     * computeIfAbsent makes v non-null inside compute, so other's edits are appended. Unlike put,
     * the name index is overwritten with other's blob while diffs keeps any key it already had.
     */
    public void addAll(final DiffSummary other) {
        for (final Map.Entry<Blob, List<Edit>> otherEntry : other.diffs.entrySet()) {
            this.diffs.computeIfAbsent(otherEntry.getKey(), valueInitializer);
            this.diffs.compute(otherEntry.getKey(), (k, v) -> {
                if (v != null) {
                    v.addAll(otherEntry.getValue());
                }
                return v;
            });
            this.blobNameMap.put(otherEntry.getKey().getNewName(), otherEntry.getKey());
        }
    }

    public List<Blob> getAddedFiles() {
        return this.getBlobsByChangeType(ChangeType.ADD);
    }

    public List<Blob> getRemovedFiles() {
        return this.getBlobsByChangeType(ChangeType.DELETE);
    }

    public List<Blob> getModifiedFiles() {
        return this.getBlobsByChangeType(ChangeType.MODIFY, ChangeType.RENAME, ChangeType.COPY);
    }

    public List<Blob> getBlobsByChangeType(final ChangeType... types) {
        final Function<ChangeType, Boolean> isInTypes = t -> Arrays.stream(types).anyMatch(o -> t == o);

        // Passing no types matches nothing; the list is unmodifiable and in HashMap order.
        return this.diffs.keySet().stream().filter(b -> isInTypes.apply(b.getChangeType())).toList();
    }

    public void clear() {
        this.diffs.clear();
        this.blobNameMap.clear();
    }

    /**
     * Counts distinct blobs, not edits.
     */
    public int size() {
        return this.diffs.size();
    }

}
