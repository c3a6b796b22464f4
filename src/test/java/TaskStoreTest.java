import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskStoreTest {

  @TempDir Path folder;

  private static final List<Task> TASKS = List.of(
      new Task(1, "Plan", "first", "ops", "ana", Status.BACKLOG, null),
      new Task(2, "Build", "second", "dev", "ben", Status.IN_PROGRESS, LocalDate.of(2026, 3, 4)),
      new Task(4, "Ship", "third", "", "", Status.DONE, null));

  private static Map<Status, List<Integer>> orders() {
    final Map<Status, List<Integer>> orders = new EnumMap<>(Status.class);
    orders.put(Status.BACKLOG, List.of(1));
    orders.put(Status.IN_PROGRESS, List.of(2));
    orders.put(Status.REVIEW, List.of());
    orders.put(Status.DONE, List.of(4));
    return orders;
  }

  private static void assertBoard(TaskStore.Data data) {
    assertEquals(7, data.nextId);
    assertEquals(List.of(1), data.orderBacklog);
    assertEquals(List.of(2), data.orderProgress);
    assertEquals(List.of(), data.orderReview);
    assertEquals(List.of(4), data.orderDone);
    assertEquals(3, data.tasks.size());
    for (int taskIndex = 0; taskIndex < TASKS.size(); taskIndex++) {
      final Task expected = TASKS.get(taskIndex);
      final Task actual = data.tasks.get(taskIndex);
      assertEquals(List.of(expected.id, expected.title, expected.description, expected.tag, expected.assignee, expected.status, expected.updated),
          List.of(actual.id, actual.title, actual.description, actual.tag, actual.assignee, actual.status, actual.updated));
      assertEquals(expected.due, actual.due);
    }
  }

  @Test
  void jsonFileRoundTrip() throws IOException {
    final Path file = folder.resolve("board.json");
    TaskStore.writeToFile(file, TASKS, orders(), 7);
    assertTrue(Files.readString(file).contains("\"In Progress\": [2]"));
    assertBoard(TaskStore.readFromFile(file));
  }

  @Test
  void sqliteFileRoundTrip() throws IOException {
    final Path file = folder.resolve("board.sqlite");
    TaskStore.writeToFile(file, TASKS, orders(), 7);
    assertBoard(TaskStore.readFromFile(file));
  }

  @Test
  void textRoundTrip() {
    assertBoard(TaskStore.read(TaskStore.write(TASKS, orders(), 7)));
  }

  @Test
  void textKeepsSpecialCharacters() {
    final String awkward = "say \"Done\" \\ {a} [1,2]\nnext\r\tend\u0001";
    final Task task = new Task(7, awkward, awkward + "!", "t", "a", Status.REVIEW, null);
    final Task loaded = TaskStore.read(TaskStore.write(List.of(task), orders(), 8)).tasks.get(0);
    assertEquals(awkward, loaded.title);
    assertEquals(awkward + "!", loaded.description);
    assertEquals(Status.REVIEW, loaded.statusEnum());
  }

  @Test
  void textWithMissingKeysGetsDefaults() {
    final long before = System.currentTimeMillis();
    final TaskStore.Data data = TaskStore.read("{\"tasks\": [{\"id\":3,\"due\":\"\"}, {\"id\":4,\"due\":\"not a date\"}]}");
    assertEquals(1, data.nextId);
    assertEquals(List.of(), data.orderBacklog);
    assertEquals(List.of(), data.orderDone);
    for (Task task : data.tasks) {
      assertEquals(Status.BACKLOG, task.statusEnum());
      assertNull(task.due);
      assertTrue(task.updated >= before);
    }
  }

  @Test
  void endingDecidesFormat() throws IOException {
    final Path sqliteFile = folder.resolve("board.KB");
    final Path textFile = folder.resolve("board.txt");
    TaskStore.writeToFile(sqliteFile, TASKS, orders(), 7);
    TaskStore.writeToFile(textFile, TASKS, orders(), 7);
    assertTrue(new String(Files.readAllBytes(sqliteFile), StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
    assertTrue(Files.readString(textFile).startsWith("{"));
  }

  @Test
  void sqliteDuplicateIdRollsBack() throws IOException {
    final Path file = folder.resolve("board.db");
    TaskStore.writeToFile(file, TASKS, orders(), 7);
    final Task duplicate = new Task(1, "Again", "", "", "", Status.BACKLOG, null);
    assertThrows(IOException.class, () -> TaskStore.writeToFile(file, List.of(TASKS.get(0), duplicate), orders(), 9));
    assertBoard(TaskStore.readFromFile(file));
  }

  @Test
  void sqliteFillsMissingNextIdAndOrders() throws Exception {
    final Path file = folder.resolve("board.kanban");
    TaskStore.writeToFile(file, TASKS, orders(), 9);
    try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
         Statement statement = connection.createStatement()) {
      statement.executeUpdate("DELETE FROM meta");
      statement.executeUpdate("DELETE FROM orders WHERE task_id = 2");
      statement.executeUpdate("UPDATE tasks SET status = 'Unknown' WHERE id = 4");
    }
    final TaskStore.Data data = TaskStore.readFromFile(file);
    assertEquals(5, data.nextId);
    assertEquals(List.of(2), data.orderProgress);
    assertEquals(Status.BACKLOG, data.tasks.get(2).statusEnum());
  }
}
