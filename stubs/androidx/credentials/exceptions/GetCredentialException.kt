// Stand-in for Credential Manager's errors.
package androidx.credentials.exceptions

open class GetCredentialException(message: String?) : Exception(message)

class NoCredentialException(message: String?) : GetCredentialException(message)
