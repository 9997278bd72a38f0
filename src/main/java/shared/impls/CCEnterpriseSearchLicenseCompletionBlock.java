/*
 * Single-method callback that receives an email string and a token string together.
 */
package shared.impls;

public interface CCEnterpriseSearchLicenseCompletionBlock {
  void call(String email, String token);
}
