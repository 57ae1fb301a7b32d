/**
 * 页面类
 *
 */
final class Paginator 
{
    int startX;
    int startY;
    int page;
    int cursor;
    int offset;
    int perPage;
    int pageCount;
    boolean initialized;
    String[] entries;

    Paginator(GameScene scene) 
    {
    }

    /**
     * 建立一页数据块
     * @param startX 起始x
     * @param startY 起始y
     * @param height 页高
     * @param entries 一页中的子项
     */
    public final void setEntries(int startX, int startY, int height,
            String[] entries) 
    {
        this.startX = startX;
        this.startY = startY;
        offset=0;
        cursor = 0;
        page = 0;
        // height must be at least one font line, or perPage is 0 and the division on the next line
        // fails.
        perPage = height / GameCanvas.fontHeight();
        // The page count rounds up; for example, 7 entries at 3 per page gives 2 + 1 = 3 pages.
        pageCount = (entries.length / perPage)
                + ((entries.length % perPage != 0) ? 1 : 0);
        this.entries = entries;
        initialized = true;
    }

}
