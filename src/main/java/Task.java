import java.time.LocalDate;

/** A card on the board. The status is kept as its column's display text. */
public class Task {
  public int id;
  public String title;
  public String description;
  public String tag;
  public String assignee;
  public String status;
  public LocalDate due;
  public long updated;

  public Task(int id, String title, String description, String tag, String assignee, Status status, LocalDate due) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.tag = tag;
    this.assignee = assignee;
    this.status = status.display;
    this.due = due;
    this.updated = System.currentTimeMillis();
  }

  /** The column of this task, BACKLOG for a text that names none. */
  public Status statusEnum() { return Status.fromDisplay(status); }
}
