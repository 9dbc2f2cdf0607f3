// Stand-in for the QiYu SDK (ProductDetail): the product shown with a consult.
package com.qiyukf.unicorn.api;

public class ProductDetail {
    String title;
    String desc;
    String note;

    public static class Builder {
        private final ProductDetail detail = new ProductDetail();

        public Builder setTitle(String title) {
            detail.title = title;
            return this;
        }

        public Builder setDesc(String desc) {
            detail.desc = desc;
            return this;
        }

        public Builder setNote(String note) {
            detail.note = note;
            return this;
        }

        public ProductDetail build() {
            return detail;
        }
    }
}
