package errors;

/**
 * The codes of the backend's error body (ErrorModel.code): E000001 app update required, E100001
 * PG licence blocked, E2xxxxx SMS credits, E3xxxxx WhatsApp credits, E400001 wallet not
 * activated, E5xxxxx KYC.
 */
public enum ErrorCode {
    E000001, E100001, E200001, E200002, E200003, E300001, E300002, E300003, E400001, E500001, E500002
}
