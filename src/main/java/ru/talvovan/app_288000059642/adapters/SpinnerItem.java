package ru.talvovan.app_288000059642.adapters;

/**
 * One entry of a filter spinner (MarkFilterAdapter). imageName and animated are used for the
 * drop-down row, headerImageName and headerAnimated for the closed header row.
 */
public class SpinnerItem {
    public String title;
    public String imageName;
    public boolean animated;
    public String headerImageName;
    public boolean headerAnimated;

    public SpinnerItem(String title, String imageName, boolean animated, String headerImageName, boolean headerAnimated) {
        this.title = title;
        this.imageName = imageName;
        this.animated = animated;
        this.headerImageName = headerImageName;
        this.headerAnimated = headerAnimated;
    }
}
