package taltanor.ru.mathlibrary;

import limehd.ru.lise.R;

/**
 * Dimension resources that the library's measurements read.
 */
public class Dimens {
  public static final int dimenMarginChannel = R.dimen.margin_channel;
}
