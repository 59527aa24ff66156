package site.obvoro.kanban;

/** A message of a kanban queue: the corp whose kanban figures are to be built. */
public class KanbanQueueData {
    private final String corpNo;

    public KanbanQueueData(String corpNo) {
        this.corpNo = corpNo;
    }

    public String getCorpNo() {
        return corpNo;
    }

}
