package swing.ourtime;

/*
	interface for scrollview listener
 */
public interface ScrollViewListener {
    /**
     * Called with the view's new scroll offsets (x, y) and the previous ones (oldx, oldy).
     */
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
