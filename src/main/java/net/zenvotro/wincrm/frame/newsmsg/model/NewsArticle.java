package net.zenvotro.wincrm.frame.newsmsg.model;

/**
 * Model for a stored news article.
 *
 */
public class NewsArticle
{
    /**
     * 文章内容唯一标识
     */
    public String tag;

    /**
     * 文章内容
     */
    public String content;

    /**
     * Read directly as a field when building stored values, since there is no getter.
     */
    public String pageNum;

    /**
     * 预留
     */
    public String extra;

    /**
     * Every field starts null. NewsStore relies on a null content to mean "not stored".
     */
    public NewsArticle()
    {
    }

    /**
     * @return the tag
     */
    public String getTag()
    {
        return tag;
    }

    /**
     * @param id the tag to set
     */
    public void setTag(String id)
    {
        this.tag = id;
    }

    /**
     * @return the content
     */
    public String getContent()
    {
        return content;
    }

    /**
     * @param content the content to set
     */
    public void setContent(String content)
    {
        this.content = content;
    }

    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
