package com.synenix.android.view;

/**
 * Callback contract for a swipeable list. The list reports item open and close with direction,
 * swipe start and movement, front and back view clicks, deletion and dismissal, reaching the first
 * or last item, and choice-mode changes.
 */
public abstract interface SwipeListViewListener
{
  public abstract void onOpened(int position, boolean toRight);

  public abstract void onClosed(int position, boolean fromRight);

  public abstract void delete(int position);

  public abstract void onDismiss(int[] reverseSortedPositions);

  public abstract void onListChanged();

  public abstract void onMove(int position, float x);

  public abstract void onStartOpen(int position, int action, boolean right);

  public abstract void onStartClose(int position, boolean right);

  public abstract void onClickFrontView(int position);

  public abstract void onClickBackView(int position);

  public abstract void onFirstListItem();

  public abstract void onLastListItem();

  /**
   * Returns a swipe mode chosen per item position.
   */
  public abstract int onChangeSwipeMode(int position);

  public abstract void onChoiceChanged(int position, boolean selected);

  public abstract void onChoiceStarted();

  public abstract void onChoiceEnded();
}
