/** The four columns of the board, in their order, with the text that the files store. */
public enum Status {
  BACKLOG("Backlog"),
  IN_PROGRESS("In Progress"),
  REVIEW("Review"),
  DONE("Done");

  public final String display;

  Status(String display) { this.display = display; }

  /** The column whose display text equals the text; any other text, null included, gives BACKLOG. */
  public static Status fromDisplay(String text) {
    for (Status status : values()) {
      if (status.display.equals(text)) return status;
    }
    return BACKLOG;
  }
}
