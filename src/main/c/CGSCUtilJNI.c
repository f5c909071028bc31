#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <winscard.h>

const char *GetVersion(void) { return "1,1,11,512"; }

static void SetErrorCode(JNIEnv *env, jobject obj, LONG rv) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "ErrorCode", "I"), rv);
}

/* Sends bCmd to the card in csReader, or reads its ATR if bCmd is NULL. */
static LONG CardCommand(JNIEnv *env, jstring csReader, BYTE *bCmd, DWORD dwCmdLen, BYTE *bResp, DWORD *dwRespLen) {
    SCARDCONTEXT hContext;
    SCARDHANDLE hCard;
    DWORD dwProtocol;
    const char *csName = (*env)->GetStringUTFChars(env, csReader, NULL);
    LONG rv = SCardEstablishContext(SCARD_SCOPE_SYSTEM, NULL, NULL, &hContext);
    if (rv == SCARD_S_SUCCESS) {
        rv = SCardConnect(hContext, csName, SCARD_SHARE_SHARED, SCARD_PROTOCOL_T0 | SCARD_PROTOCOL_T1, &hCard, &dwProtocol);
        if (rv == SCARD_S_SUCCESS) {
            rv = bCmd ? SCardTransmit(hCard, dwProtocol == SCARD_PROTOCOL_T0 ? SCARD_PCI_T0 : SCARD_PCI_T1,
                    bCmd, dwCmdLen, NULL, bResp, dwRespLen)
                    : SCardStatus(hCard, NULL, NULL, NULL, NULL, bResp, dwRespLen);
            SCardDisconnect(hCard, SCARD_LEAVE_CARD);
        }
        SCardReleaseContext(hContext);
    }
    (*env)->ReleaseStringUTFChars(env, csReader, csName);
    return rv;
}

JNIEXPORT jstring JNICALL Java_com_lanmenex_smartcard_SCUtils_GetNativeVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, GetVersion());
}

JNIEXPORT jobjectArray JNICALL Java_com_lanmenex_smartcard_SCUtils_ListReaders(JNIEnv *env, jobject obj) {
    SCARDCONTEXT hContext;
    LPSTR csReaders, p;
    DWORD dwLen = SCARD_AUTOALLOCATE;
    jobjectArray Readers = NULL;
    int i = 0;
    LONG rv = SCardEstablishContext(SCARD_SCOPE_SYSTEM, NULL, NULL, &hContext);
    if (rv == SCARD_S_SUCCESS) {
        rv = SCardListReaders(hContext, NULL, (LPSTR)&csReaders, &dwLen);
        if (rv == SCARD_S_SUCCESS) {
            for (p = csReaders; *p; p += strlen(p) + 1)
                i++;
            Readers = (*env)->NewObjectArray(env, i, (*env)->FindClass(env, "java/lang/String"), NULL);
            for (i = 0, p = csReaders; *p; p += strlen(p) + 1)
                (*env)->SetObjectArrayElement(env, Readers, i++, (*env)->NewStringUTF(env, p));
            SCardFreeMemory(hContext, csReaders);
        }
        SCardReleaseContext(hContext);
    }
    SetErrorCode(env, obj, rv);
    return Readers;
}

JNIEXPORT jstring JNICALL Java_com_lanmenex_smartcard_SCUtils_GetATR(JNIEnv *env, jobject obj, jstring csReader) {
    BYTE bAtr[MAX_ATR_SIZE];
    DWORD i, dwAtrLen = MAX_ATR_SIZE;
    char csAtr[2 * MAX_ATR_SIZE + 1] = "";
    LONG rv = CardCommand(env, csReader, NULL, 0, bAtr, &dwAtrLen);
    for (i = 0; rv == SCARD_S_SUCCESS && i < dwAtrLen; i++)
        sprintf(csAtr + 2 * i, "%02X", bAtr[i]);
    SetErrorCode(env, obj, rv);
    return rv == SCARD_S_SUCCESS ? (*env)->NewStringUTF(env, csAtr) : NULL;
}

JNIEXPORT jint JNICALL Java_com_lanmenex_smartcard_SCUtils_SelectApplet(JNIEnv *env, jobject obj, jstring csReader, jstring csAID) {
    BYTE bCmd[21] = {0x00, 0xA4, 0x04, 0x0C}, bResp[258];
    DWORD i, dwRespLen = sizeof(bResp);
    LONG rv = SCARD_E_INVALID_PARAMETER;
    const char *csHex = (*env)->GetStringUTFChars(env, csAID, NULL);
    size_t n = strlen(csHex);
    if (n && n <= 32 && n % 2 == 0 && strspn(csHex, "0123456789ABCDEFabcdef") == n) {
        for (i = 0; i < n / 2; i++)
            sscanf(csHex + 2 * i, "%2hhx", bCmd + 5 + i);
        bCmd[4] = n / 2;
        rv = CardCommand(env, csReader, bCmd, 5 + n / 2, bResp, &dwRespLen);
    }
    (*env)->ReleaseStringUTFChars(env, csAID, csHex);
    SetErrorCode(env, obj, rv);
    return rv == SCARD_S_SUCCESS && dwRespLen >= 2 ? bResp[dwRespLen - 2] << 8 | bResp[dwRespLen - 1] : -1;
}
