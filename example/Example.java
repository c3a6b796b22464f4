import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Loads a board, saves it to a second file (JSON or SQLite by ending), loads that back and prints it as JSON. */
public final class Example {
  public static void main(String[] arguments) throws Exception {
    if (arguments.length < 2) {
      System.out.println("usage: java -cp 'target/classes:target/dependency/*' example/Example.java <from-file> <to-file>");
      return;
    }
    final TaskStore.Data board = TaskStore.readFromFile(Path.of(arguments[0]));
    TaskStore.writeToFile(Path.of(arguments[1]), board.tasks, ordersOf(board), board.nextId);
    final TaskStore.Data saved = TaskStore.readFromFile(Path.of(arguments[1]));
    System.out.print(TaskStore.write(saved.tasks, ordersOf(saved), saved.nextId));
  }

  /** The column orders of a loaded board, keyed by column. */
  private static Map<Status, List<Integer>> ordersOf(TaskStore.Data board) {
    final Map<Status, List<Integer>> orders = new EnumMap<>(Status.class);
    orders.put(Status.BACKLOG, board.orderBacklog);
    orders.put(Status.IN_PROGRESS, board.orderProgress);
    orders.put(Status.REVIEW, board.orderReview);
    orders.put(Status.DONE, board.orderDone);
    return orders;
  }
}
