/*
 * Keeps one shared notice, a title and a description. It is created lazily on the first
 * getInstance call, using double-checked locking on the class, and filled later through the
 * setters.
 */
package ru.zenrenix.taxophone.promocode;

public class AppNotice
{
    private static volatile AppNotice instance;

    public static AppNotice getInstance()
    {
        if (instance == null)
        {
            synchronized (AppNotice.class)
            {
                if (instance == null)
                {
                    instance = new AppNotice();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the volatile field without locking, so it never creates the notice.
     */
    public static boolean hasInstance()
    {
        return instance != null;
    }

    private String description;
    private String title;

    public String getDescription()
    {
        return description;
    }

    public String getTitle()
    {
        return title;
    }

    public void setDescription(String pDescription)
    {
        description = pDescription;
    }

    public void setTitle(String pTitle)
    {
        title = pTitle;
    }
}
