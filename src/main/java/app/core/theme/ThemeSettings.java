package app.core.theme;

/** The colours of the current theme, as colour strings (#RRGGBB). */
public class ThemeSettings {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
}
