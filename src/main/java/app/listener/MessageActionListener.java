package app.listener;

/**
 * Row callback shared by the list adapters and the screens hosting them.
 */
public interface MessageActionListener {

    /**
     * The secondary action on the row at this position.
     */
    void onItemAction(int position);

    /**
     * The row at this position was tapped (open it).
     */
    void onItemClick(int position);
}
