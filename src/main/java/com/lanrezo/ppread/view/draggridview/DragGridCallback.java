package com.lanrezo.ppread.view.draggridview;

/**
 * What a drag grid asks of its adapter while a cell is dragged.
 */
public interface DragGridCallback {

    /** Hides the cell at the position (the dragged one), -1 shows all. */
    void setHiddenPosition(int position);

    /** The cell dragged from one position was dropped at another. */
    void onItemMove(int dragPostion, int dropPostion);

    /** The cell at the position was dragged off the grid. */
    void onItemRemove(int position);
}
