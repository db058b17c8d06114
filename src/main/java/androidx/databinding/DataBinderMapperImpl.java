package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads, which the data-binding compiler would generate for the
 * app. It hands on to the app's de.telbezo.eTicketVerification.DataBinderMapperImpl, loaded by name
 * on first use.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper("de.telbezo.eTicketVerification");
  }
}
