package net.qualelio.openvpn.client.screens.legal;

public final class LicenseAdapter$License {
    public final int productTitle;
    public final String copyright;
    public final int licenseContent;

    public LicenseAdapter$License(final int productTitle, final int licenseContent) {
        this(productTitle, licenseContent, "${COPYRIGHT}");
    }

    public LicenseAdapter$License(final int productTitle, final int licenseContent, final String copyright) {
        this.productTitle = productTitle;
        this.licenseContent = licenseContent;
        this.copyright = copyright;
    }
}
