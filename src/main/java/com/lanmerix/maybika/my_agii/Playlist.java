/*
 * Holds one playlist as immutable text fields and an unmodifiable item list. Two nested builders
 * fill the same fields in two ways: Serializer reads them from, or writes them to, a private file
 * in a fixed binary order, and Expander fills them from parallel string arrays. Both builders keep
 * a volatile state that another thread can set to cancelled. Their loops check it before each item
 * and keep that state when they finish.
 */
package com.lanmerix.maybika.my_agii;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its items. Serializer reads and writes it as a private file; Expander builds it
 * from the string arrays of the app's resources.
 */
final class Playlist {
    final String id;
    final String title;
    final String description;
    final String author;
    final String artwork;
    final String category;
    final List<AudioItem> items;

    private Playlist(final String id, final String title, final String description,
                     final String author, final String artwork, final String category,
                     final List<AudioItem> items) {
        // text turns null into "", so every field can later go to writeUTF, which throws on null.
        this.id = text(id);
        this.title = text(title);
        this.description = text(description);
        this.author = text(author);
        this.artwork = text(artwork);
        this.category = text(category);
        // Copying before wrapping keeps later changes to the builder's list out of this playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Takes the fields that the serializer read.
     */
    Playlist(final Serializer serializer, final Context context, final byte flags) {
        this(serializer.id, serializer.title, serializer.description, serializer.author,
                serializer.artwork, serializer.category, serializer.items);
    }

    static String text(final String value) {
        return value == null ? "" : value;
    }

    /**
     * The file holds the save time, the six fields and the items, each item as uri, title,
     * description and type.
     */
    static final class Serializer {
        enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile: the playlist manager sets CANCELLED from the main thread during a read.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch; read sets it from the file, write sets it from the clock.
         */
        long timestamp;
        private String id = "";
        private String title = "";
        private String description = "";
        private String author = "";
        private String artwork = "";
        private String category = "";
        private final List<AudioItem> items = new ArrayList<>();

        Serializer() {
        }

        /**
         * Takes a finished playlist so that write can save it.
         */
        Serializer(final Playlist playlist) {
            this.id = playlist.id;
            this.title = playlist.title;
            this.description = playlist.description;
            this.author = playlist.author;
            this.artwork = playlist.artwork;
            this.category = playlist.category;
            this.items.addAll(playlist.items);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; any IOException leaves the state FAILED.
         */
        void read(final Context context, final String name) throws IOException {
            // Set before the file opens, so a missing file also ends as FAILED through the catch
            // below.
            state = LoadState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                description = in.readUTF();
                author = in.readUTF();
                artwork = in.readUTF();
                category = in.readUTF();
                // A cancel stops the loop between items and keeps the items read so far; a
                // negative count reads none.
                final int count = in.readInt();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // Java evaluates the four reads left to right, matching the order write uses.
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                // This replaces even CANCELLED.
                state = LoadState.FAILED;
                throw e;
            }
            // Only RUNNING becomes FINISHED, so a CANCELLED set during the read survives.
            if (state == LoadState.RUNNING) {
                state = LoadState.FINISHED;
            }
        }

        /**
         * Neither closes nor flushes out; the caller owns the stream. writeUTF throws
         * UTFDataFormatException for a string over 65535 encoded bytes.
         */
        void write(final DataOutputStream out) throws IOException {
            // The time is taken even if a later write fails.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(id);
            out.writeUTF(title);
            out.writeUTF(description);
            out.writeUTF(author);
            out.writeUTF(artwork);
            out.writeUTF(category);
            out.writeInt(items.size());
            for (final AudioItem item : items) {
                out.writeUTF(item.uri);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.type);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays; a missing title, description or type is "".
     */
    static final class Expander {
        enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        /**
         * Set by the caller before build; each defaults to "".
         */
        String description = "";
        String author = "";
        String artwork = "";
        String category = "";
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        Expander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        Expander expand(final String[] files, final String[] titles, final String[] descriptions,
                        final String[] trackTypes) {
            state = ExpandState.RUNNING;
            // files sets the item count: with three files and two titles, the third title is "".
            // Extra entries in the other arrays are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (state == ExpandState.RUNNING) {
                state = ExpandState.FINISHED;
            }
            // Returns itself so that expand and build can be chained.
            return this;
        }

        private static String at(final String[] values, final int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * After a cancel, the playlist holds only the items added before it.
         */
        Playlist build() {
            return new Playlist(id, title, description, author, artwork, category, items);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
