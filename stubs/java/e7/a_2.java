// Stand-in for the attestation SDK's token-provider interface (an outside service that can't be
// had here); AccountComponent implements it and declares what it offers.
package e7;

public interface a_2 {
}
