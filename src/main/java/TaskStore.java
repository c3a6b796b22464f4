/*
 * Stores a task board state, meaning the tasks, one list of task ids per status column and the
 * next free id, as hand-built JSON text or in a SQLite database. The file extension decides which.
 * readFromFile and writeToFile dispatch through detect. The JSON side pairs writeJson with
 * readJson, which finds values with regex and index searches that take the first match in the
 * text. The SQLite side opens a JDBC connection, tries to switch to WAL mode and creates missing
 * tables. It then either reads every table or replaces all rows inside one transaction.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Speicher für Tasks:
 * - Format nach Dateiendung: .db|.sqlite|.kanban|.kb ⇒ SQLite, sonst JSON
 * - JSON: manuelles Schreiben und einfaches Parsen
 * - SQLite: sqlite-jdbc
 */
public final class TaskStore {

  /**
   * Mutable result of both readers. Each order list holds task ids in display order for one
   * column. nextId starts at 1 unless a reader sets it.
   */
  public static class Data {
    public List<Task> tasks = new ArrayList<>();
    public List<Integer> orderBacklog = new ArrayList<>();
    public List<Integer> orderProgress = new ArrayList<>();
    public List<Integer> orderReview = new ArrayList<>();
    public List<Integer> orderDone = new ArrayList<>();
    public int nextId = 1;
  }

  private enum Backend { JSON, SQLITE }
  /**
   * Only static members, so no instances.
   */
  private TaskStore() {}

  /**
   * Lädt Daten aus einer JSON- oder SQLite-Datei.
   * @param path Der Pfad zur Datei.
   * @return Ein Data-Objekt mit den geladenen Informationen.
   * @throws IOException wenn ein Lesefehler auftritt.
   */
  public static Data readFromFile(Path path) throws IOException {
    // detect decides by file name alone, never by file content.
    if (detect(path) == Backend.JSON) {
      // The whole file is read into memory as UTF-8 before parsing.
      final String json = Files.readString(path, StandardCharsets.UTF_8);
      return readJson(json);
    } else {
      return readSqlite(path);
    }
  }

  /**
   * Schreibt einen Zustand in eine JSON- oder SQLite-Datei.
   * @param path Der Zielpfad.
   * @param tasks Die Liste der Tasks.
   * @param orders Die Sortierungen.
   * @param nextId Die nächste zu verwendende Task-ID.
   * @throws IOException wenn ein Schreibfehler auftritt.
   */
  public static void writeToFile(Path path, List<Task> tasks, Map<Status, List<Integer>> orders, int nextId) throws IOException {
    if (detect(path) == Backend.JSON) {
      final String json = writeJson(tasks, orders, nextId);
      // CREATE plus TRUNCATE_EXISTING creates a missing file or empties an existing one first, so
      // a shorter new text leaves no tail of the old content.
      Files.writeString(path, json, StandardCharsets.UTF_8,
          StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    } else {
      // Replaces every stored row with the given state.
      writeSqlite(path, tasks, orders, nextId);
    }
  }

  /** Text-Export eines Zustands als JSON. */
  public static String write(List<Task> tasks, Map<Status, List<Integer>> order, int nextId) { return writeJson(tasks, order, nextId); }
  /**
   * Text counterpart of write, for parsing JSON that does not come from a file.
   */
  public static Data read(String json) { return readJson(json); }

  private static Backend detect(Path path) {
    // Lower-casing with Locale.ROOT lets names such as "Board.DB" match ".db" whatever the default
    // locale is.
    final String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
    if (name.endsWith(".json")) return Backend.JSON;
    if (name.endsWith(".db") || name.endsWith(".sqlite") || name.endsWith(".kanban") || name.endsWith(".kb")) return Backend.SQLITE;
    // Any other extension or none, such as "tasks.txt" or "board", is handled as JSON.
    return Backend.JSON;
  }

  /* ---------------- JSON ---------------- */

  private static String writeJson(List<Task> tasks, Map<Status, List<Integer>> order, int nextId) {
    // The order block is written before the tasks array. readJson relies on that, because its key
    // searches take the first match and task status values can contain the same column names.
    final StringBuilder object = new StringBuilder();
    object.append("{\n");
    object.append("  \"nextId\": ").append(nextId).append(",\n");
    object.append("  \"order\": {\n");
    // A status missing from the map gives null here, which writeIntArray writes as "[]". These key
    // texts must match the keys readJson searches for.
    object.append("    \"Backlog\": ").append(writeIntArray(order.get(Status.BACKLOG))).append(",\n");
    object.append("    \"In Progress\": ").append(writeIntArray(order.get(Status.IN_PROGRESS))).append(",\n");
    object.append("    \"Review\": ").append(writeIntArray(order.get(Status.REVIEW))).append(",\n");
    object.append("    \"Done\": ").append(writeIntArray(order.get(Status.DONE))).append("\n");
    object.append("  },\n");
    object.append("  \"tasks\": [\n");
    for (int taskIndex = 0; taskIndex < tasks.size(); taskIndex++) {
      final Task currentTask = tasks.get(taskIndex);
      // Each task goes on one line. String fields pass through esc, so a null field is written as
      // "" and is read back as an empty string, not null.
      object.append("    {")
          .append("\"id\":").append(currentTask.id).append(',')
          .append("\"title\":\"").append(esc(currentTask.title)).append("\",")
          .append("\"description\":\"").append(esc(currentTask.description)).append("\",")
          .append("\"tag\":\"").append(esc(currentTask.tag)).append("\",")
          .append("\"assignee\":\"").append(esc(currentTask.assignee)).append("\",")
          .append("\"status\":\"").append(esc(currentTask.status)).append("\",")
          .append("\"due\":\"").append(currentTask.due == null ? "" : currentTask.due.toString()).append("\",")
          .append("\"updated\":").append(currentTask.updated)
          .append("}");
      // Every element except the last gets a comma. An empty task list gives an empty array with
      // no elements.
      if (taskIndex < tasks.size() - 1) object.append(',');
      object.append("\n");
    }
    object.append("  ]\n");
    object.append("}\n");
    return object.toString();
  }

  private static Data readJson(String json) {
    final Data data = new Data();
    // Only the first "nextId" match counts. The long is cast to int, and a missing key gives 1.
    data.nextId = (int) parseLong(json, "\"nextId\"", 1);
    // parseIntArray takes the first occurrence of each quoted column name, which lies in the order
    // block written before the tasks.
    data.orderBacklog = parseIntArray(json, "\"Backlog\"");
    data.orderProgress = parseIntArray(json, "\"In Progress\"");
    data.orderReview = parseIntArray(json, "\"Review\"");
    data.orderDone = parseIntArray(json, "\"Done\"");
    // Each task object is cut out as its own text, so the field searches below cannot pick up
    // another task's values.
    for (String objectText : extractObjects(json, "\"tasks\"")) {
      // Missing fields fall back to id 0, empty strings, status "Backlog" and no due date.
      final Task currentTask = new Task(
          (int) parseLong(objectText, "\"id\"", 0),
          parseString(objectText, "\"title\"", ""),
          parseString(objectText, "\"description\"", ""),
          parseString(objectText, "\"tag\"", ""),
          parseString(objectText, "\"assignee\"", ""),
          Status.fromDisplay(parseString(objectText, "\"status\"", "Backlog")),
          parseDate(parseString(objectText, "\"due\"", ""))
      );
      // A task without "updated" gets the load time as its timestamp.
      currentTask.updated = parseLong(objectText, "\"updated\"", System.currentTimeMillis());
      data.tasks.add(currentTask);
    }
    return data;
  }

  /**
   * For example, [3, 1, 7] becomes "[3,1,7]" and null becomes "[]".
   */
  private static String writeIntArray(List<Integer> list) {
    final StringBuilder builder = new StringBuilder("[");
    if (list != null) {
      for (int listIndex = 0; listIndex < list.size(); listIndex++) {
        if (listIndex > 0) builder.append(',');
        builder.append(list.get(listIndex));
      }
    }
    builder.append("]");
    return builder.toString();
  }

  /* ---------------- SQLite ---------------- */

  private static Data readSqlite(Path path) throws IOException {
    try {
      // sqlite-jdbc laden
      try { Class.forName("org.sqlite.JDBC"); } catch (ClassNotFoundException ignored) {}

      // The URL uses the absolute path, so the result does not depend on the working directory.
      try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + path.toAbsolutePath())) {
        enableWal(connection);
        // Creating the tables first means an empty or new file reads as an empty state instead of
        // failing on missing tables.
        ensureSchema(connection);

        final Data data = new Data();

        // Tasks come back sorted by id, ascending.
        try (PreparedStatement preparedStatement =
                 connection.prepareStatement("SELECT id,title,description,tag,assignee,status,due,updated FROM tasks ORDER BY id");
             ResultSet resultSet = preparedStatement.executeQuery()) {
          while (resultSet.next()) {
            final int id = resultSet.getInt("id");
            final String title = resultSet.getString("title");
            final String description = resultSet.getString("description");
            final String tag = resultSet.getString("tag");
            final String assignee = resultSet.getString("assignee");
            final String statusText = resultSet.getString("status");
            final String dueText = resultSet.getString("due");
            final long updated = resultSet.getLong("updated");

            // A null or blank due gives no date. Other text goes to LocalDate.parse, which throws
            // on bad input; that error reaches the Throwable handler below.
            final Task currentTask = new Task(
                id, title, description, tag, assignee, Status.fromDisplay(statusText),
                dueText == null || dueText.isBlank() ? null : LocalDate.parse(dueText)
            );
            currentTask.updated = updated;
            data.tasks.add(currentTask);
          }
        }

        // Every status starts with an empty list, so the get below never returns null. Rows sorted
        // by status and position fill each list in position order.
        final Map<Status, List<Integer>> orderMap = new EnumMap<>(Status.class);
        for (Status status : Status.values()) orderMap.put(status, new ArrayList<>());
        try (PreparedStatement preparedStatement =
                 connection.prepareStatement("SELECT status, position, task_id FROM orders ORDER BY status, position");
             ResultSet resultSet = preparedStatement.executeQuery()) {
          while (resultSet.next()) {
            // The stored text is status.display, as written by writeSqlite, and fromDisplay maps
            // it back.
            final Status status = Status.fromDisplay(resultSet.getString("status"));
            final int taskId = resultSet.getInt("task_id");
            orderMap.get(status).add(taskId);
          }
        }
        data.orderBacklog = orderMap.get(Status.BACKLOG);
        data.orderProgress = orderMap.get(Status.IN_PROGRESS);
        data.orderReview = orderMap.get(Status.REVIEW);
        data.orderDone = orderMap.get(Status.DONE);

        // readNextId returns -1 for a missing or unparsable value, and a stored 0 also counts as
        // missing. The fallback is the highest id plus one: ids 2, 5, 9 give 10, and no tasks give
        // 1.
        data.nextId = readNextId(connection);
        if (data.nextId <= 0) {
          int maxId = 0;
          for (Task currentTask : data.tasks) {
            maxId = Math.max(maxId, currentTask.id);
          }
          data.nextId = maxId + 1;
        }

        // Fehlende Orders sicherstellen
        for (Task currentTask : data.tasks) {
            // A task whose id is missing from its column's list is appended at the end, so it is
            // never left out of the board. For example, Backlog [4] plus a Backlog task 6 gives
            // [4, 6]. Ids in a list that match no task are kept.
            final List<Integer> orderList = switch (currentTask.statusEnum()) {
            case BACKLOG -> data.orderBacklog;
            case IN_PROGRESS -> data.orderProgress;
            case REVIEW -> data.orderReview;
            case DONE -> data.orderDone;
          };
          if (!orderList.contains(currentTask.id)) orderList.add(currentTask.id);
        }
        return data;
      }
    } catch (SQLException sqlException) {
      throw new IOException("SQLite-Leseproblem: " + sqlException.getMessage(), sqlException);
    } catch (Throwable throwable) {
      throw new IOException("SQLite-Treiber nicht gefunden? Füge 'sqlite-jdbc' zum Classpath hinzu.", throwable);
    }
  }

  private static void writeSqlite(Path path, List<Task> tasks, Map<Status, List<Integer>> order, int nextId) throws IOException {
    try {
      try { Class.forName("org.sqlite.JDBC"); } catch (ClassNotFoundException ignored) {}

      try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + path.toAbsolutePath())) {
        enableWal(connection);
        ensureSchema(connection);
        // With autocommit off, the deletes, inserts and meta update commit together or not at all.
        connection.setAutoCommit(false);

        try {
          // tasks
          try (Statement clearTasks = connection.createStatement()) {
            // This is a full replace: tasks not in the given list disappear from the file.
            clearTasks.executeUpdate("DELETE FROM tasks");
          }
          try (PreparedStatement ins = connection.prepareStatement(
              "INSERT INTO tasks(id,title,description,tag,assignee,status,due,updated) VALUES(?,?,?,?,?,?,?,?)")) {
            for (Task currentTask : tasks) {
              ins.setInt(1, currentTask.id);
              // nullToEmpty keeps the NOT NULL title column satisfied. Status is passed through
              // unchanged, so a null status fails the insert and the whole write rolls back.
              ins.setString(2, nullToEmpty(currentTask.title));
              ins.setString(3, nullToEmpty(currentTask.description));
              ins.setString(4, nullToEmpty(currentTask.tag));
              ins.setString(5, nullToEmpty(currentTask.assignee));
              ins.setString(6, currentTask.status);
              // The due date is stored as ISO date text, or as SQL NULL when absent.
              ins.setString(7, currentTask.due == null ? null : currentTask.due.toString());
              ins.setLong(8, currentTask.updated);
              ins.addBatch();
            }
            // All task rows go to the database in one batch.
            ins.executeBatch();
          }

          // orders
          try (Statement clearOrders = connection.createStatement()) {
            // Positions are rebuilt from scratch, numbered from 0 within each status. The key is
            // (status, position), so one id may appear at several positions.
            clearOrders.executeUpdate("DELETE FROM orders");
          }
          try (PreparedStatement ins = connection.prepareStatement(
              "INSERT INTO orders(status, position, task_id) VALUES(?,?,?)")) {
            for (Status status : Status.values()) {
              final List<Integer> statusList = order.get(status);
              // A status missing from the map gets no rows, and on reading that column holds only
              // the tasks appended by the missing-order pass.
              if (statusList == null) continue;
              for (int position = 0; position < statusList.size(); position++) {
                // Stored as the display text, the same text fromDisplay parses in readSqlite.
                ins.setString(1, status.display);
                ins.setInt(2, position);
                ins.setInt(3, statusList.get(position));
                ins.addBatch();
              }
            }
            ins.executeBatch();
          }

          // meta.nextId: UPSERT, bei Fehler Fallback auf REPLACE
          boolean upsertOk = true;
          try (PreparedStatement upsert = connection.prepareStatement(
              "INSERT INTO meta(key,value) VALUES('nextId', ?) ON CONFLICT(key) DO UPDATE SET value=excluded.value")) {
            upsert.setString(1, Integer.toString(nextId));
            upsert.executeUpdate();
          } catch (SQLException ex) {
            upsertOk = false;
          }
          if (!upsertOk) {
            try (PreparedStatement replace = connection.prepareStatement(
                "REPLACE INTO meta(key,value) VALUES('nextId', ?)")) {
              replace.setString(1, Integer.toString(nextId));
              replace.executeUpdate();
            }
          }

          // Commit happens only after all three steps have succeeded.
          connection.commit();
        } catch (SQLException writeError) {
          // Rollback restores the previous rows. The rethrown error reaches the outer handler,
          // which wraps it in an IOException.
          connection.rollback();
          throw writeError;
        } finally {
          // Autocommit is restored even after a failure, before try-with-resources closes the
          // connection.
          connection.setAutoCommit(true);
        }
      }
    } catch (SQLException writeSqlError) {
      throw new IOException("SQLite-Schreibproblem: " + writeSqlError.getMessage(), writeSqlError);
    } catch (Throwable throwable) {
      throw new IOException("SQLite-Treiber nicht gefunden? Füge 'sqlite-jdbc' zum Classpath hinzu.", throwable);
    }
  }

  private static void enableWal(Connection connection) {
    try (Statement statement = connection.createStatement()) { statement.execute("PRAGMA journal_mode=WAL"); }
    catch (SQLException ignored) { /* Fallback rollback journal */ }
  }

  /**
   * Runs on every open. IF NOT EXISTS makes it repeatable and leaves existing tables untouched.
   */
  private static void ensureSchema(Connection connection) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      statement.execute("""
        CREATE TABLE IF NOT EXISTS tasks(
          id INTEGER PRIMARY KEY,
          title TEXT NOT NULL,
          description TEXT,
          tag TEXT,
          assignee TEXT,
          status TEXT NOT NULL,
          due TEXT,
          updated INTEGER NOT NULL
        )
      """);
      // task_id has no uniqueness constraint; only each (status, position) pair is unique.
      statement.execute("""
        CREATE TABLE IF NOT EXISTS orders(
          status TEXT NOT NULL,
          position INTEGER NOT NULL,
          task_id INTEGER NOT NULL,
          PRIMARY KEY(status, position)
        )
      """);
      // Generic key/value table. nextId is stored as decimal text under the key "nextId".
      statement.execute("""
        CREATE TABLE IF NOT EXISTS meta(
          key TEXT PRIMARY KEY,
          value TEXT
        )
      """);
    }
  }

  /**
   * Returns -1 when there is no row or the text is not an integer, for example "abc".
   */
  private static int readNextId(Connection connection) throws SQLException {
    try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT value FROM meta WHERE key='nextId'");
         ResultSet resultSet = preparedStatement.executeQuery()) {
      if (resultSet.next()) {
        try { return Integer.parseInt(resultSet.getString(1)); }
        catch (NumberFormatException parseError) { /* ignore */ }
      }
      return -1;
    }
  }

  /* --------- Utils --------- */
  private static String nullToEmpty(String value) { return value == null ? "" : value; }

  private static String esc(String text) {
    if (text == null) return "";
    final StringBuilder builder = new StringBuilder();
    for (int charIndex = 0; charIndex < text.length(); charIndex++) {
      char character = text.charAt(charIndex);
      switch (character) {
        case '\\' -> builder.append("\\\\");
        case '"'  -> builder.append("\\\"");
        case '\n' -> builder.append("\\n");
        case '\r' -> builder.append("\\r");
        case '\t' -> builder.append("\\t");
        default -> {
          if (character < 0x20) builder.append(String.format("\\u%04x", (int) character));
          else builder.append(character);
        }
      }
    }
    return builder.toString();
  }

  /**
   * Reverses esc. An unknown escape such as "\x" keeps only the character after the backslash, and
   * a trailing lone backslash is kept as is.
   */
  private static String unesc(String text) {
    final StringBuilder builder = new StringBuilder();
    for (int charIndex = 0; charIndex < text.length(); charIndex++) {
      char character = text.charAt(charIndex);
      if (character == '\\' && charIndex + 1 < text.length()) {
        char next = text.charAt(charIndex + 1);
        switch (next) {
          case '\\' -> { builder.append('\\'); charIndex++; }
          case '"'  -> { builder.append('"');  charIndex++; }
          case 'n'  -> { builder.append('\n'); charIndex++; }
          case 'r'  -> { builder.append('\r'); charIndex++; }
          case 't'  -> { builder.append('\t'); charIndex++; }
          case 'u'  -> {
            if (charIndex + 5 < text.length()) {
              try {
                int codePoint = Integer.parseInt(text.substring(charIndex + 2, charIndex + 6), 16);
                builder.append((char) codePoint); charIndex += 5;
              } catch (Exception ignore) { builder.append('\\'); }
            } else builder.append('\\');
          }
          default -> { builder.append(next); charIndex++; }
        }
      } else builder.append(character);
    }
    return builder.toString();
  }

  private static long parseLong(String json, String key, long fallback) {
    // The regex is built from the key on each call, and the first match anywhere in the given text
    // wins. Non-numeric values do not match, so they fall back to the default.
    final Matcher matcher = Pattern.compile(key + "\\s*:\\s*(-?\\d+)").matcher(json);
    return matcher.find() ? Long.parseLong(matcher.group(1)) : fallback;
  }

  private static String parseString(String json, String key, String fallback) {
    // The group accepts escaped pairs or any character other than a backslash or quote, so an
    // escaped quote does not end the value. For example, "title":"a\"b" yields a"b after unesc.
    final Matcher matcher = Pattern.compile(key + "\\s*:\\s*\"((?:\\\\.|[^\\\\\"])*)\"").matcher(json);
    return matcher.find() ? unesc(matcher.group(1)) : fallback;
  }

  /**
   * Blank or unparsable text gives no date instead of an exception.
   */
  private static LocalDate parseDate(String text) {
    try { return text == null || text.isBlank() ? null : LocalDate.parse(text); }
    catch (Exception ignore) { return null; }
  }

  /**
   * Takes the text between the first '[' after the key and the next ']' and splits it on commas.
   * Non-integer parts are skipped, so [ 2, x, 5 ] gives [2, 5]. A missing key or bracket gives an
   * empty list.
   */
  private static List<Integer> parseIntArray(String json, String key) {
    final List<Integer> result = new ArrayList<>();
    final int keyIndex = json.indexOf(key);
    if (keyIndex < 0) return result;
    final int openIndex = json.indexOf('[', keyIndex);
    final int closeIndex = json.indexOf(']', openIndex + 1);
    if (openIndex < 0 || closeIndex < 0) return result;
    for (String part : json.substring(openIndex + 1, closeIndex).split(",")) {
      final String trimmed = part.trim();
      if (!trimmed.isEmpty()) {
        try { result.add(Integer.parseInt(trimmed)); } catch (NumberFormatException ignore) {}
      }
    }
    return result;
  }

  /**
   * Scans from the '[' after the key and tracks string and escape state, so braces and brackets
   * inside quoted values are ignored. It collects each top-level {...} substring. For example,
   * [{"id":1,"title":"a}"}] yields one object.
   */
  private static List<String> extractObjects(String json, String key) {
    final List<String> results = new ArrayList<>();
    final int keyIndex = json.indexOf(key);
    if (keyIndex < 0) return results;
    final int openIndex = json.indexOf('[', keyIndex);
    if (openIndex < 0) return results;

    int braceDepth = 0, elementStart = -1;
    boolean inString = false, escaped = false;
    for (int charIndex = openIndex + 1; charIndex < json.length(); charIndex++) {
      char character = json.charAt(charIndex);
      if (inString) {
        if (escaped) escaped = false;
        else if (character == '\\') escaped = true;
        else if (character == '"') inString = false;
        continue;
      }
      if (character == '"') { inString = true; continue; }
      // Only depth 0 marks where an element starts, so nested objects stay inside their parent's
      // substring. A ']' at depth 0 ends the array.
      if (character == '{') { if (braceDepth == 0) elementStart = charIndex; braceDepth++; }
      else if (character == '}') { braceDepth--; if (braceDepth == 0 && elementStart >= 0) { results.add(json.substring(elementStart, charIndex + 1)); elementStart = -1; } }
      else if (character == ']' && braceDepth == 0) break;
    }
    return results;
  }

}
