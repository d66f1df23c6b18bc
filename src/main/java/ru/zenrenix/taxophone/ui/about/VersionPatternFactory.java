/*
 * Supplies, through its one shared INSTANCE, the anchored regex ^[\d.]+ for AboutPresenterImpl's
 * lazy holder. It keeps the leading run of digits and dots, so "3.10.2-rc" gives "3.10.2".
 */
package ru.zenrenix.taxophone.ui.about;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Regex;

/**
 * Шаблон для начальной числовой части имени версии
 */
final class VersionPatternFactory extends Lambda<Regex> implements Function0<Regex> {
  public static final VersionPatternFactory INSTANCE = new VersionPatternFactory();

  VersionPatternFactory() {
    super(0);
  }

  @Override
  public final Regex invoke() {
    return new Regex("^[\\d.]+");
  }
}
